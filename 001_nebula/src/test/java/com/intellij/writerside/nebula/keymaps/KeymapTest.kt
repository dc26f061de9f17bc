/*
 * Checks the keymap models: the product keymap of the shared IDE test project and its JSON per
 * layout, which parser accepts a given start of file, and the legacy parser on an empty keymap and
 * on an action with two shortcuts for one layout.
 */
package com.intellij.writerside.nebula.keymaps

import com.intellij.openapi.Disposable
import com.intellij.testFramework.LightVirtualFile
import com.intellij.writerside.nebula.IdeTestProject
import com.intellij.writerside.nebula.keymaps.impl.KeymapModelParserImpl
import com.intellij.writerside.nebula.keymaps.legacy.LegacyKeymapModelParser
import com.jetbrains.webhelp.shortcuttery.shortcuts.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class KeymapTest {

    @Test
    fun productKeymapGivesShortcutsPerLayout() {
        val keymap = IdeTestProject.solution.currentProduct.productKeymap!!
        assertEquals("Copy the selection", keymap.findActionById("\$Copy")!!.description)
        assertEquals(setOf("primary_pc", "secondary_mac"), keymap.layouts.keys)

        val layouts = IKeymapModel.AvailableLayouts(
            listOf(ILayout.LayoutInfo("primary_pc", "Windows", Key.Platform.PC)),
            listOf(ILayout.LayoutInfo("secondary_mac", "macOS", Key.Platform.MAC)),
        )
        // Whitespace is stripped before matching; Find has keystrokes only for primary_pc, so its
        // secondary_mac entry carries the platform alone.
        val json = IKeymapModel.JsonRequest(layouts, listOf("\$Copy", "Find")).generateTopicJson(keymap).toJson().replace(Regex("\\s"), "")
        listOf(
            """"primary_pc":{"keystrokes":[{"keys":["Ctrl","C"]}],"platform":"PC"}""",
            """"secondary_mac":{"keystrokes":[{"keys":["Meta","C"]}],"platform":"MAC"}""",
            """"Find":{"primary_pc":{"keystrokes":[{"keys":["Ctrl","F"]}],"platform":"PC"},"secondary_mac":{"platform":"MAC"}}""",
        ).forEach { assertTrue("$it in $json", it in json) }
    }

    @Test
    fun lowerCaseFormatGoesToTheOtherParser() {
        val text = """<keymap><action id="Run"><shortcut layout="primary_pc">Shift+F10</shortcut></action></keymap>"""
        // The lowercase <keymap> root is not recognized as legacy but is recognized by
        // KeymapModelParserImpl.
        assertFalse(LegacyKeymapModelParser.isRecognizedStart(text))
        assertTrue(KeymapModelParserImpl.isRecognizedStart(text))
        val model = KeymapModelParserImpl.parse(Disposable {}, LightVirtualFile("k.xml", text), text, "hi")
        // findShortcuts returns a map keyed by the requested layout ids.
        assertEquals("Shift+F10", model.findShortcuts("Run", listOf("primary_pc"))["primary_pc"]?.keys)
    }

    @Test
    fun legacyKeymapWithoutActionsOrWithAlternativeShortcuts() {
        val empty = "<Keymap id=\"hi\"/>"
        val model = LegacyKeymapModelParser.parse(Disposable {}, LightVirtualFile("e.xml", empty), empty, "hi")
        // A keymap root with no actions gives an empty model in which lookups return null.
        assertTrue(model.isEmpty())
        assertNull(model.findActionById("Run"))

        val text = "<Keymap id=\"hi\"><Action id=\"Run\"><Shortcut layout=\"primary_pc\">F1</Shortcut><Shortcut layout=\"primary_pc\">F2</Shortcut></Action></Keymap>"
        val parsed = LegacyKeymapModelParser.parse(Disposable {}, LightVirtualFile("k.xml", text), text, "hi")
        // The parsed action points back to the model that produced it.
        assertSame(parsed, parsed.findActionById("Run")!!.model)
        val layout = parsed.layouts.getValue("primary_pc")
        // Two shortcuts for one layout still list Run only once among that layout's actions.
        assertEquals(listOf("Run"), layout.actions.map { it?.id })
    }
}
