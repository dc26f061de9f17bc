/*
 * Supplies a U tag handler whose invoke leaves the tag untouched.
 */
package nebula.core.compiler.renderer.templates.htmldsl.tags

@Suppress("UNUSED_PARAMETER")
internal object ULambda : (U) -> Unit {
  override fun invoke(tag: U) {
  }
}
