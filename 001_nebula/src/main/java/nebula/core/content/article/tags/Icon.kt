/*
 * Models an inline icon element whose attributes are read lazily on first access, with blank
 * values treated as absent. The src attribute is resolved to an image inside the solution, and its
 * pixel size comes from that image; icons built through FACTORY dispatch to visitIcon when
 * visited.
 */
package nebula.core.content.article.tags

import com.intellij.psi.xml.XmlTag
import kotlin.jvm.JvmField
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

class Icon private constructor(
  owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag,
) : ModelTagElement(owner, parent, product, baseElement), FlexiblyDisplayed, VisualAid {

  override fun isInlineElement(): Boolean = true

  val src by lazy { getProperty(ATTR_SRC)?.takeIf { it.isNotBlank() } }

  /**
   * Resolution errors go to addError; a source that is not an ImageFromSolution, such as an
   * external image, leaves this null, and so width and height too.
   */
  val iconSource: ImageSource? by lazy {
    src?.let {
      resolveImageSource(it) {
        RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS001)
      }.unwrapErrors(::addError) as? ImageSource.ImageFromSolution
    }
  }


  private val dimensions by lazy {
    (iconSource as? ImageSource.ImageFromSolution)?.getDimensions(owner.helpSolution)
  }

  val width by lazy { dimensions?.width }
  val height by lazy { dimensions?.height }
  val alt by lazy { getProperty(ATTR_ALT)?.takeIf { it.isNotBlank() } }
  val iconTitle by lazy {
    getProperty("title")?.takeIf { it.isNotBlank() } ?: alt
  }

  companion object {
    @JvmField
    val FACTORY = ModelRootOwner.ElementProvider<XmlTag, Icon> { owner, parent, product, baseElement ->
      Icon(owner, parent, product, baseElement)
    }

    const val ATTR_SRC = "src"
    const val ATTR_ALT = "alt"
    const val ICON = "icon"
  }

  override fun accept(visitor: ModelVisitor) {
    visitor.visitIcon(this)
  }
}
