/*
 * Maps element names to the PDF templates that render them. On construction, each template in the
 * fixed list is registered under its elementName, and a repeated name makes construction fail with
 * IllegalArgumentException. Afterwards, lookups go through getTemplate, which returns null for
 * names with no template.
 */
package nebula.core.compiler.renderer.templates

import java.util.HashMap

import nebula.core.compiler.renderer.templates.pdfdsl.ATemplate
import nebula.core.compiler.renderer.templates.pdfdsl.BTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.CategoryTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ChapterTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.CodeBlockTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.CodeTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ControlTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.DefTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.DeflistTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.EmphasisTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ImgTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.LiTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ListTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.NoteTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.PTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.PathTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ProcedureTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.PropertyTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.ShortcutTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.StepTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TabTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TableTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TabsTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TdTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TipTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TopicTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TrTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.WarningTemplate

class PdfTemplateRegistry {
    /**
     * Keyed by elementName and written only from init via registerTemplate.
     */
    private val registry = HashMap<String, Template<*>>()

    /**
     * Each entry must declare a distinct elementName; registration walks this list in order, so a
     * clash is reported at the second template carrying the name.
     */
    private val templates = listOf(
        TopicTemplate(),
        ChapterTemplate(),
        PTemplate(),
        ImgTemplate(),
        PathTemplate(),
        NoteTemplate(),
        ControlTemplate(),
        ProcedureTemplate(),
        StepTemplate(),
        EmphasisTemplate(),
        DefTemplate(),
        DeflistTemplate(),
        CodeTemplate(),
        WarningTemplate(),
        CodeBlockTemplate(),
        TdTemplate(),
        TrTemplate(),
        TableTemplate(),
        ATemplate(),
        ListTemplate(),
        LiTemplate(),
        CategoryTemplate(),
        ShortcutTemplate(),
        BTemplate(),
        PropertyTemplate(),
        TipTemplate(),
        TabsTemplate(),
        TabTemplate()
    )

    /**
     * This block must stay below both properties, since Kotlin runs initializers in declaration
     * order; placed above them, it would find templates not yet set.
     */
    init {
        templates.forEach { registerTemplate(it.elementName, it) }
    }

    private fun registerTemplate(elementName: String, template: Template<*>) {
        // require throws IllegalArgumentException with this message, so a clash aborts
        // construction rather than letting the later template overwrite the earlier one.
        require(!registry.containsKey(elementName)) { "Template for '$elementName' has been already registered" }

        registry[elementName] = template
    }

    /**
     * Returns null for an unregistered name; because of the star projection, render cannot be
     * called on the result without a cast.
     */
    fun getTemplate(elementName: String): Template<*>? = registry[elementName]
}
