/*
 * Maps element names to the templates that render them. On construction every template in the
 * fixed list is registered under its own elementName, and registration rejects a name already
 * present, so a duplicate name in the list makes the constructor throw IllegalArgumentException.
 * Lookups go through getTemplate, which returns null for a name with no template and leaves that
 * case to the caller. The three api-* entries are pass-through templates: they emit their
 * children's output and add no markup for their own tag.
 */
package nebula.core.compiler.renderer.templates

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.htmldsl.ATemplate
import nebula.core.compiler.renderer.templates.htmldsl.AnchorTemplate
import nebula.core.compiler.renderer.templates.htmldsl.BTemplate
import nebula.core.compiler.renderer.templates.htmldsl.BrTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ChapterTemplate
import nebula.core.compiler.renderer.templates.htmldsl.CodeBlockTemplate
import nebula.core.compiler.renderer.templates.htmldsl.CodeTemplate
import nebula.core.compiler.renderer.templates.htmldsl.CompareTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ControlTemplate
import nebula.core.compiler.renderer.templates.htmldsl.DefTemplate
import nebula.core.compiler.renderer.templates.htmldsl.DeflistTemplate
import nebula.core.compiler.renderer.templates.htmldsl.EmphasisTemplate
import nebula.core.compiler.renderer.templates.htmldsl.FontTemplate
import nebula.core.compiler.renderer.templates.htmldsl.FormatTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ITemplate
import nebula.core.compiler.renderer.templates.htmldsl.IconTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ImgTemplate
import nebula.core.compiler.renderer.templates.htmldsl.LiTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ListTemplate
import nebula.core.compiler.renderer.templates.htmldsl.NoteTemplate
import nebula.core.compiler.renderer.templates.htmldsl.PTemplate
import nebula.core.compiler.renderer.templates.htmldsl.PathTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ProcedureTemplate
import nebula.core.compiler.renderer.templates.htmldsl.PropertyTemplate
import nebula.core.compiler.renderer.templates.htmldsl.ResTemplate
import nebula.core.compiler.renderer.templates.htmldsl.STemplate
import nebula.core.compiler.renderer.templates.htmldsl.ShortcutTemplate
import nebula.core.compiler.renderer.templates.htmldsl.StepTemplate
import nebula.core.compiler.renderer.templates.htmldsl.SubTemplate
import nebula.core.compiler.renderer.templates.htmldsl.SupTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TabTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TableTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TabsTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TdTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TipTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TooltipTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TopicTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TrTemplate
import nebula.core.compiler.renderer.templates.htmldsl.UTemplate
import nebula.core.compiler.renderer.templates.htmldsl.UiPathTemplate
import nebula.core.compiler.renderer.templates.htmldsl.VideoTemplate
import nebula.core.compiler.renderer.templates.htmldsl.WarningTemplate
import nebula.core.compiler.renderer.templates.htmldsl.apidoc.ApiDocEndpointTemplate
import nebula.core.compiler.renderer.templates.htmldsl.apidoc.ApiDocRequestTemplate
import nebula.core.compiler.renderer.templates.htmldsl.apidoc.ApiDocResponseTemplate
import nebula.core.compiler.renderer.templates.htmldsl.apidoc.ApiDocSampleTemplate
import nebula.core.compiler.renderer.templates.htmldsl.apidoc.ApiParamGroupTemplate
import nebula.core.model.ModelTagElement

class TemplateRegistry {
    /**
     * Written only by registerTemplate, so each key holds exactly one template and an existing
     * entry is never overwritten.
     */
    private val registry: MutableMap<String, Template<out ModelTagElement>> = HashMap()

    /**
     * Entries are keyed by their elementName, not by class, so a new template here must not reuse
     * a name already in the list. justProcessChildrenOf is a member call made while the object is
     * still being built; it reads no field, so calling it this early works.
     */
    private val templates: List<Template<out ModelTagElement>> = listOf(
        ATemplate(),
        AnchorTemplate(),
        BTemplate(),
        BrTemplate(),
        ChapterTemplate(),
        CodeTemplate(),
        CodeBlockTemplate(),
        CompareTemplate(),
        ControlTemplate(),
        DefTemplate(),
        DeflistTemplate(),
        EmphasisTemplate(),
        FontTemplate(),
        FormatTemplate(),
        ITemplate(),
        ImgTemplate(),
        LiTemplate(),
        ListTemplate(),
        NoteTemplate(),
        PTemplate(),
        PathTemplate(),
        ProcedureTemplate(),
        PropertyTemplate(),
        ResTemplate(),
        STemplate(),
        ShortcutTemplate(),
        StepTemplate(),
        SubTemplate(),
        SupTemplate(),
        TabTemplate(),
        TableTemplate(),
        TabsTemplate(),
        TdTemplate(),
        TipTemplate(),
        TooltipTemplate(),
        TopicTemplate(),
        TrTemplate(),
        UTemplate(),
        UiPathTemplate(),
        VideoTemplate(),
        WarningTemplate(),
        IconTemplate(),
        justProcessChildrenOf("api-endpoint"),
        justProcessChildrenOf("api-doc"),
        justProcessChildrenOf("api-schema"),
        ApiDocEndpointTemplate(),
        ApiDocRequestTemplate(),
        ApiDocResponseTemplate(),
        ApiDocSampleTemplate(),
        ApiParamGroupTemplate()
    )

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the templates
     * property; placed above it, templates would still be null here.
     */
    init {
        templates.forEach { registerTemplate(it.elementName, it) }
    }

    /**
     * The name is passed separately from template.elementName, so a template can be stored under
     * another key. For example, registerTemplate("x", ATemplate()) makes getTemplate("x") return
     * that instance. The method is public, so callers can add templates after construction.
     */
    fun registerTemplate(
        elementName: String,
        template: Template<out ModelTagElement>
    ) {
        // A built-in name cannot be re-registered to replace its template; a second call with "p",
        // for example, fails here.
        require(!registry.containsKey(elementName)) {
            "Template for '$elementName' has been already registered"
        }

        registry[elementName] = template
    }

    /**
     * Uses exact, case-sensitive key matching. Null means no template exists for that name.
     */
    fun getTemplate(elementName: String): Template<out ModelTagElement>? {
        return registry[elementName]
    }

    /**
     * Builds a pass-through template for tagName. It is used for tags whose wrapper needs no HTML
     * of its own.
     */
    internal fun justProcessChildrenOf(tagName: String): JustProcessChildrenTemplate =
        JustProcessChildrenTemplate(tagName)

    /**
     * Renders only the children of the element, without any markup for the element itself.
     */
    class JustProcessChildrenTemplate(override val elementName: String) : Template<ModelTagElement>() {
        // The element's attributes and its own tag are ignored. The result is exactly what the
        // renderer produces for the child list.
        override fun render(renderer: Renderer, element: ModelTagElement): String {
            return renderer.process(element.children)
        }
    }
}
