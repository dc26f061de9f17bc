/*
 * Defines the keymap model read from a keymap file, plus helpers that turn its shortcuts into
 * topic JSON. parseKeymapFile reads the file text, from the PSI when that is available and
 * otherwise from disk. It checks the first 100 characters to choose which of two parsers to try
 * first, returns the first model that parses, and logs every IOException if both fail. JsonRequest
 * takes a list of action ids and the PC and Mac layouts from AvailableLayouts. It asks the model
 * for shortcuts per layout and builds one JsonTopicAction per action.
 */
package com.intellij.writerside.nebula.keymaps

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiElement
import com.intellij.writerside.nebula.cachesystem.client.getPsiFileText
import com.intellij.writerside.nebula.keymaps.impl.KeymapModelParserImpl
import com.intellij.writerside.nebula.keymaps.legacy.LegacyKeymapModelParser
import com.jetbrains.webhelp.shortcuttery.shortcuts.Key
import java.io.IOException
import java.util.stream.Stream
import kotlin.jvm.JvmStatic
import nebula.core.config.product.ProductProfile
import nebula.core.project.caches.ItemInfo
import nebula.core.project.keymaps.serialization.JsonTopicAction
import nebula.core.project.keymaps.serialization.JsonTopicKeymap
import nebula.core.project.keymaps.serialization.Keystrokes

interface IKeymapModel : ItemInfo {

    val layouts: Map<String, ILayout>

    fun isEmpty(): Boolean

    fun findActionById(actionId: String): IAction?

    fun actionsStream(): Stream<IAction?>

    fun findActionDeclarationPsi(project: Project, actionId: String): PsiElement?

    fun getAvailableLayouts(product: ProductProfile): AvailableLayouts

    /**
     * Values may be null; keystrokesForPlatform turns such entries into empty keystrokes for the
     * platform.
     */
    fun findShortcuts(actionId: String, layouts: Collection<String>): Map<String, IShortcut?>

    class JsonRequest(
        val availableLayouts: AvailableLayouts,
        val actions: List<String>,
    ) {

        fun generateTopicJson(keymapModel: IKeymapModel): JsonTopicKeymap {
            // LinkedHashMap keeps the JSON actions in the order of the actions list, and a
            // duplicate action id is written only once.
            val result: MutableMap<String, JsonTopicAction> = LinkedHashMap<String, JsonTopicAction>()
            for (nextAction: String in this.actions) {
                result.put(nextAction, getKeystrokes(keymapModel, nextAction))
            }
            return JsonTopicKeymap(result)
        }

        private fun getKeystrokes(keymapModel: IKeymapModel, actionId: String): JsonTopicAction {
            // Merges PC keystrokes for the primary layouts with Mac keystrokes for the secondary
            // ones. If a layout id is in both lists, the Mac entry replaces the PC one, because
            // the right operand of + wins.
            return JsonTopicAction(
                (keystrokesForPlatform(
                    keymapModel,
                    actionId,
                    this.availableLayouts.primary,
                    Key.Platform.PC
                ) + keystrokesForPlatform(
                    keymapModel, actionId, this.availableLayouts.secondary, Key.Platform.MAC
                )).toMutableMap()
            )
        }

        private fun keystrokesForPlatform(
            keymapModel: IKeymapModel,
            actionId: String,
            layouts: List<String>,
            platform: Key.Platform,
        ): Map<String, Keystrokes> {
            val mappedShortcuts = keymapModel.findShortcuts(actionId, layouts)
            return mappedShortcuts.mapValues { (_, v) ->
                // Fall back to empty keystrokes when there is no shortcut or it has nothing for this platform
                return@mapValues v?.let { with(IShortcut) { it.createKeystrokes(platform) } }
                    ?: Keystrokes(null, platform.name)
            }
        }
    }

    interface TextParser {
        @Throws(IOException::class)
        fun parse(
            disposable: Disposable,
            file: VirtualFile,
            text: String,
            productId: String
        ): IKeymapModel

        fun isRecognizedStart(startOfText: String): Boolean
    }

    data class AvailableLayouts(val forPC: List<ILayout.LayoutInfo>, val forMac: List<ILayout.LayoutInfo>) {

        /**
         * Ids are computed on first access. JsonRequest uses primary for PC keystrokes and
         * secondary for Mac keystrokes.
         */
        val primary: List<String> by lazy { forPC.map { it.id } }

        val secondary: List<String> by lazy { forMac.map { it.id } }

        fun allLayouts(): List<String> {
            return primary + secondary
        }
    }

    companion object {

        @JvmStatic
        val NO_LAYOUTS_AVAILABLE: AvailableLayouts = AvailableLayouts(emptyList(), emptyList())

        @JvmStatic
        fun parseKeymapFile(project: Project, keymapFile: VirtualFile, productId: String): IKeymapModel? {
            val psiFileText = getPsiFileText(project, keymapFile)
            val text = psiFileText ?: keymapFile.readText()
            // Takes at most 100 characters, so a 40-character file is checked whole and an empty
            // file gives an empty chunk.
            val firstChunk = text.substring(0, 100.coerceAtMost(text.length))
            val parsers = if (KeymapModelParserImpl.isRecognizedStart(firstChunk)) {
                arrayOf(KeymapModelParserImpl, LegacyKeymapModelParser)
            } else {
                arrayOf(LegacyKeymapModelParser, KeymapModelParserImpl)
            }
            val errors: MutableList<IOException> = java.util.ArrayList<IOException>()

            // Try the parsers in order, returning the first successful result
            for (next in parsers) {
                try {
                    // The project is passed as the Disposable argument of the parser.
                    return next.parse(project, keymapFile, text, productId)
                } catch (e: IOException) {
                    errors.add(e)
                }
            }
            // Reached only when both parsers threw, so errors holds two exceptions here.
            logAllErrors(Logger.getInstance(IKeymapModel::class.java), "Can not parse keymap file", errors)
            return null
        }

        private fun logAllErrors(logger: Logger, message: String, errors: List<Exception>) {
            when (errors.size) {
                0 -> {
                }

                1 -> {
                    logger.error(message, errors.first())
                }

                else -> {
                    // Indexes start at zero, so two failures are logged as error 0 of 2 and error
                    // 1 of 2.
                    errors.forEachIndexed { idx, e ->
                        logger.error("$message: (error $idx of ${errors.size})", e)
                    }
                }
            }
        }
    }
}
