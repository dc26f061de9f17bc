package com.intellij.writerside.nebula.keymaps

/**
 * An action of a keymap with its shortcuts, each bound to a layout.
 */
interface IAction {
    val id: String
    val shortcuts: List<IShortcut>
    val description: String
    val model: IKeymapModel

    fun getShortcutsForLayout(layout: String): List<IShortcut>
    fun hasShortcutsForLayout(layout: String): Boolean
}
