/*
 * Renders a Res tag as an anchor to a bundled resource file that opens in a new tab. The nested
 * Data.create resolves the tag's resource-id against the help module's resources root and builds
 * the public URL and the link body. When it cannot, it records a problem on the renderer and
 * returns null. render then still emits the same anchor, with literal placeholder text in place of
 * the URL and body.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.a
import kotlinx.html.id
import kotlinx.html.unsafe
import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.config.resources.Resources
import nebula.core.content.article.tags.Res

class ResTemplate : Template<Res>() {
    override val elementName: String = "res"

    override fun render(renderer: Renderer, element: Res): String {
        val data = Data.create(element, renderer)

        // Unresolved resources still produce a link, with placeholder values
        return createTemplate().a {
            attributes["data-external"] = "true"
            id = element.id
            // With no Data this writes the literal text ${path}, because the backslash stops
            // Kotlin string interpolation.
            href = data?.path ?: "\${path}"

            optionalSectionAttribute(this, element)

            target = "_blank"
            rel = "noopener noreferrer"
            // The body is inserted without HTML escaping, so markup produced from the child
            // elements stays markup.
            unsafe { +(data?.content ?: "\${displayName}") }
        }
    }


    class Data private constructor(val path: String, val displayName: String?, val content: String) {
        companion object {
            /**
             * Checks run in order and the first failure alone is reported: a missing resource-id
             * gives MRK007, an absent resources root gives CNF013, and an unknown id or a resource
             * without a file property gives CNF010 with the id.
             */
            fun create(element: Res, renderer: Renderer): Data? {
                if (!element.hasProperty("resource-id")) {
                    renderer.problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK007, element))
                    return null
                }

                val resources: Resources? = element.owner.helpModule.resources.root
                if (resources == null) {
                    renderer.problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF013, element))
                    return null
                }
                val resourceId = element.getProperty("resource-id")
                val resource = resources.childElements[resourceId]
                if (resource != null && resource.hasProperty("file")) {
                    val fileProperty = resource.getProperty("file")
                    // Reached only once the resource has resolved; a missing current product or
                    // original declaration throws rather than reporting a problem.
                    val currentProduct = renderer.getSolution().currentProduct ?: throw IllegalStateException()
                    val originalDeclaration = currentProduct.originalDeclaration ?: throw IllegalStateException()
                    // Parts are joined with no separators added, e.g. web root "/docs/", web-path
                    // "help/" and file "guide.pdf" give "/docs/help/resources/guide.pdf".
                    val path = currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT) + originalDeclaration.getProperty("web-path") + "resources/" + fileProperty
                    val children = element.children

                    // Without non-blank child content, the URL itself becomes the visible link
                    // text.
                    val childrenContent = renderer.process(children).ifBlank { path }
                    return Data(path, fileProperty, childrenContent)
                }

                renderer.problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF010, element, resourceId))
                return null
            }
        }
    }
}
