/*
 * Parses keymap XML text into an in-memory model of actions and their shortcuts, and answers
 * lookups on it. parse builds a KeymapModel and fills its action list from the action elements,
 * each keeping its shortcuts in document order. Layouts are derived lazily from the layout
 * attributes of those shortcuts and split into PC and Mac by name. The model can also find an
 * action's declaring tag in the file's PSI.
 */
package com.intellij.writerside.nebula.keymaps.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.nebula.keymaps.IAction
import com.intellij.writerside.nebula.keymaps.IKeymapModel
import com.intellij.writerside.nebula.keymaps.ILayout
import com.intellij.writerside.nebula.keymaps.IShortcut
import com.jetbrains.webhelp.shortcuttery.shortcuts.Key
import java.io.IOException
import java.io.StringReader
import java.util.stream.Stream
import javax.xml.parsers.DocumentBuilderFactory
import nebula.core.config.product.ProductProfile
import nebula.core.project.caches.ItemInfoImpl
import nebula.util.TokenFilter
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Reads the lower-case keymap format: a keymap root with action children (id attribute, optional
 * description) holding shortcut elements with a layout attribute.
 */
object KeymapModelParserImpl : IKeymapModel.TextParser {
    private const val ROOT = "keymap"

    /**
     * Needs whitespace or ">" after "<keymap", so "<keymaps>" or "<keymap-x" is not recognized.
     */
    override fun isRecognizedStart(startOfText: String): Boolean = Regex("<$ROOT[\\s>]").containsMatchIn(startOfText)

    override fun parse(disposable: Disposable, file: VirtualFile, text: String, productId: String): IKeymapModel {
        val root = try {
            // External entities and DTDs are not loaded, so a keymap reaches no other file or host.
            DocumentBuilderFactory.newInstance().apply {
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }.newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
        } catch (e: SAXException) {
            // Malformed XML is reported as an IOException naming the file, with the parse error as
            // cause.
            throw IOException("Cannot parse keymap ${file.path}", e)
        }
        // XML that parses but has another root element is still rejected.
        if (root.tagName != ROOT) throw IOException("Not a keymap: ${file.path}")
        val model = KeymapModel(file, productId)
        root.children("action").forEach { element ->
            val shortcuts = element.children("shortcut").map { IShortcut.ShortcutImpl(it.getAttribute("layout"), it.textContent.trim()) }
            // An action without a description element gets "?"; only the first description counts.
            val description = element.children("description").firstOrNull()?.textContent?.trim() ?: "?"
            // Duplicate ids are all kept; findActionById returns the first in document order.
            model.actions += KeymapAction(element.getAttribute("id"), shortcuts, description, model)
        }
        return model
    }

    /**
     * Direct child elements with the exact tag name only; text nodes and deeper descendants are
     * skipped.
     */
    private fun Element.children(name: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
}

private class KeymapAction(
    override val id: String,
    override val shortcuts: List<IShortcut>,
    override val description: String,
    override val model: IKeymapModel,
) : IAction {
    override fun getShortcutsForLayout(layout: String) = shortcuts.filter { it.layout == layout }
    override fun hasShortcutsForLayout(layout: String) = shortcuts.any { it.layout == layout }
}

private class KeymapLayout(override val name: String, override val actions: List<IAction>, productId: String) : ILayout {
    override val availableInProducts: TokenFilter = TokenFilter.from(productId)

    // Layouts named secondary_* are the Mac ones, as in the legacy format.
    override val platform: Key.Platform = if (name.startsWith("secondary_")) Key.Platform.MAC else Key.Platform.PC
}

private class KeymapModel(private val file: VirtualFile, productId: String) : ItemInfoImpl(null, productId, 0L), IKeymapModel {
    val actions = mutableListOf<IAction>()

    /**
     * Each shortcut gives a (layout, action) pair. Blank layouts are dropped, the pairs are
     * grouped by layout, and an action with two shortcuts in one layout is listed once. For
     * example, X with two "default" shortcuts and Y with one "secondary_mac" give default→[X] and
     * secondary_mac→[Y].
     */
    override val layouts: Map<String, ILayout> by lazy {
        actions.flatMap { action -> action.shortcuts.map { it.layout to action } }
            .filter { it.first.isNotBlank() }
            .groupBy({ it.first }, { it.second })
            .mapValues { (name, layoutActions) -> KeymapLayout(name, layoutActions.distinct(), id) }
    }

    override fun isEmpty(): Boolean = actions.isEmpty()

    override fun findActionById(actionId: String): IAction? = actions.find { it.id == actionId }

    /**
     * The identity map only widens the element type to nullable IAction.
     */
    override fun actionsStream(): Stream<IAction?> = actions.stream().map { it }

    /**
     * Reads the file's PSI and returns the first action tag directly under the root with that id,
     * or null when the file is not XML.
     */
    override fun findActionDeclarationPsi(project: Project, actionId: String): PsiElement? =
        (PsiManager.getInstance(project).findFile(file) as? XmlFile)?.rootTag
            ?.findSubTags("action")?.firstOrNull { it.getAttributeValue("id") == actionId }

    override fun getAvailableLayouts(product: ProductProfile): IKeymapModel.AvailableLayouts {
        val infos = layouts.values.map { ILayout.LayoutInfo(it.name, it.name, it.platform) }
        // The product is not consulted; layouts are split by the platform taken from the
        // secondary_ prefix.
        return IKeymapModel.AvailableLayouts(infos.filter { it.platform == Key.Platform.PC }, infos.filter { it.platform == Key.Platform.MAC })
    }

    override fun findShortcuts(actionId: String, layouts: Collection<String>): Map<String, IShortcut?> {
        val action = findActionById(actionId) ?: return emptyMap()
        // An unknown action gives an empty map; otherwise every requested layout is a key, mapped
        // to its first shortcut or null.
        return layouts.associateWith { layout -> action.getShortcutsForLayout(layout).firstOrNull() }
    }
}
