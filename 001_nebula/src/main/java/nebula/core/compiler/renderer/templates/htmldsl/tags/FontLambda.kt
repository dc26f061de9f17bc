/*
 * Supplies a Font tag handler whose invoke leaves the tag untouched.
 */
package nebula.core.compiler.renderer.templates.htmldsl.tags

@Suppress("UNUSED_PARAMETER")
internal object FontLambda : (Font) -> Unit {
  override fun invoke(tag: Font) {
  }
}
