/*
 * Turns legacy keymap XML text into an IKeymapModel: the parser deserializes the text into a
 * Keymap tree and wraps it together with a pointer to its source file. The model back-links each
 * action to itself on construction, then builds its per-layout view lazily on first read. Shortcut
 * lookups, layout availability and PSI navigation all read the same deserialized tree, while
 * available layouts are filtered through the product's platforms configuration.
 */
package com.intellij.writerside.nebula.keymaps.legacy

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlDocument
import com.intellij.testFramework.LightVirtualFile
import com.intellij.writerside.nebula.keymaps.IAction
import com.intellij.writerside.nebula.keymaps.IKeymapModel
import com.intellij.writerside.nebula.keymaps.ILayout
import com.intellij.writerside.nebula.keymaps.IShortcut
import java.util.stream.Stream
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.platforms.Platform
import nebula.core.config.product.ProductProfile
import nebula.core.problems.MayBeProblem
import nebula.core.project.HelpModule
import nebula.core.project.caches.ItemInfoImpl
import nebula.util.LazyValue
import nebula.util.SdsUtil

/**
 * Reads the legacy format: a Keymap root with Action children holding Shortcut elements.
 */
object LegacyKeymapModelParser : IKeymapModel.TextParser {
    /**
     * Matches when the opening of the root keymap tag appears anywhere in the supplied prefix, not
     * only at its start.
     */
    override fun isRecognizedStart(startOfText: String): Boolean = "<${LegacyKeymapModelXml.ROOT_TAG_KEYMAP}" in startOfText

    override fun parse(disposable: Disposable, file: VirtualFile, text: String, productId: String): IKeymapModel {
        val keymap = SdsUtil.XML_MAPPER.readValue(text, LegacyKeymapModelXml.Keymap::class.java)
        // The file pointer is created with the disposable as parent, so it is released when that
        // disposable is disposed.
        return LegacyKeymapModel(VirtualFilePointerManager.getInstance().create(file, disposable, null), keymap, productId)
    }
}

private class LegacyKeymapModel(
    private val virtualFile: VirtualFilePointer,
    private val keymap: LegacyKeymapModelXml.Keymap,
    private val productId: String
) : ItemInfoImpl(null, productId, 0L), IKeymapModel {

    init {
        // Actions need the back-reference to this model; a keymap with no actions leaves
        // actionsImpl null, which is skipped.
        keymap.actionsImpl?.forEach { it.setModel(this) }
    }

    override val layouts: Map<String, ILayout>
        get() = _layouts.value

    /**
     * Computed on first read of layouts, so belongsTo on each shortcut is only set once layouts
     * has been accessed.
     */
    private val _layouts = LazyValue.create {
        val result = mutableMapOf<String, LegacyKeymapModelXml.Layout>()

        for (action in keymap.actionsImpl ?: emptyList()) {
            // each shortcut remembers the action it belongs to
            for (shortcut in action.shortcutsImpl) {
                shortcut.belongsTo = action.id
            }

            // Deduplicating by layout adds an action once per layout: shortcuts on "win", "win"
            // and "mac" add it to "win" and "mac" once each.
            for (shortcut in action.shortcutsImpl.distinctBy { it.layout }) {
                val layoutId = shortcut.layout
                // Shortcuts with a blank layout never create or join a layout.
                if (layoutId.isBlank()) continue

                result.getOrPut(layoutId) { LegacyKeymapModelXml.Layout(layoutId) }.apply {
                    addAction(action)
                    registerAvailableInProduct(productId)
                }
            }
        }

        result
    }

    override fun findActionById(actionId: String): IAction? =
        keymap.actions.find { it.id == actionId }

    override fun isEmpty(): Boolean = keymap.actions?.isEmpty() ?: true

    override fun actionsStream(): Stream<IAction?> = keymap.actions.stream()

    private fun findPsiFile(project: Project): PsiFile? {
        val vfsFile = virtualFile.file ?: return null
        return PsiManager.getInstance(project).findFile(vfsFile)
    }

    override fun findActionDeclarationPsi(project: Project, actionId: String): PsiElement? {
        val psiFile = findPsiFile(project) ?: return null
        val doc = psiFile.xmlDocument() ?: return null
        val root = doc.rootTag ?: return null
        // Only direct Action children of the root are searched, and the first with a matching id
        // attribute wins.
        return root.findSubTags("Action")
            .firstOrNull { it.getAttribute("id")?.value == actionId }
    }

    override fun getAvailableLayouts(product: ProductProfile): IKeymapModel.AvailableLayouts {
        val filteredLayouts = LegacyFilteredLayouts.getFilteredLayouts(product)
        // Requires the product to have a help module; load errors are recorded on the product and
        // treated as no platforms.
        val platforms = loadPlatforms(product.helpModule!!, product.id).unwrapErrors { product.addError(it) } ?: emptyList()

        // Only the first platform with each of the ids "primary" and "secondary" is used; an
        // absent one yields an empty list.
        val primary = platforms.firstOrNull { it.id == "primary" }?.getInfos(filteredLayouts) ?: emptyList()
        val secondary = platforms.firstOrNull { it.id == "secondary" }?.getInfos(filteredLayouts) ?: emptyList()
        return IKeymapModel.AvailableLayouts(primary, secondary)
    }

    // Requested layouts without a shortcut for the action are mapped to null
    override fun findShortcuts(actionId: String, layouts: Collection<String>): Map<String, IShortcut> {
        val action = findActionById(actionId) ?: return emptyMap()
        if (layouts.isEmpty()) return emptyMap()
        val notFound = layouts.toMutableSet()
        val result = mutableMapOf<String, IShortcut?>()
        action.shortcuts.forEach { shortcut ->
            val layout = shortcut.layout
            // remove succeeds only the first time a requested layout is met, so the earliest
            // shortcut wins: with layouts {win, mac} and shortcuts win A, win B, the result is win
            // to A, mac to null.
            if (notFound.remove(layout) && result[layout] == null) {
                result[layout] = shortcut
            }
        }
        notFound.forEach { result[it] = null }
        // The cast hides the null values that mark layouts without a shortcut.
        @Suppress("UNCHECKED_CAST")
        return result as Map<String, IShortcut>
    }

    private fun PsiFile.xmlDocument(): XmlDocument? =
        PsiTreeUtil.findChildOfType(this, XmlDocument::class.java)

    companion object {
        private fun Platform.getInfos(allInfos: Map<String /* platform id */, List<ILayout.LayoutInfo>>): List<ILayout.LayoutInfo> {
            // A platform id absent from the filtered layouts records SCT011 on the platform and
            // contributes no layouts.
            return allInfos[id]
                ?: emptyList<ILayout.LayoutInfo>().also {
                    addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT011, "platforms.xml contains unknown platform $id"))
                }
        }

        private fun loadPlatforms(helpModule: HelpModule, productId: String): MayBeProblem<List<Platform>> {
            val platformsFile = helpModule.platforms
            return when (val platformsRoot = platformsFile.getRoot(productId)) {
                null -> {
                    val file = platformsFile.containerFile
                    // A missing root counts as an error only when a real on-disk platforms file
                    // exists; no file, or an in-memory LightVirtualFile, means no platforms.
                    if (file?.exists() == true && file !is LightVirtualFile) {
                        MayBeProblem.error(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT011, "platforms.xml"))
                    } else {
                        MayBeProblem.result(emptyList())
                    }
                }
                else -> MayBeProblem.result(platformsRoot.platformsList)
            }
        }
    }
}
