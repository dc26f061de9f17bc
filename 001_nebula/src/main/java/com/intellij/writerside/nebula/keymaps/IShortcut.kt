/*
 * Models a shortcut as a key string plus a layout, turns its key string into serialized keystrokes
 * for one platform by parsing it with Shortcuttery, and compares shortcuts by key text after
 * putting modifiers into the fixed order Ctrl, Alt, Shift.
 */
package com.intellij.writerside.nebula.keymaps

import com.jetbrains.webhelp.shortcuttery.shortcuts.Key
import com.jetbrains.webhelp.shortcuttery.shortcuts.Shortcut
import nebula.core.project.keymaps.serialization.KeysWrapper
import nebula.core.project.keymaps.serialization.Keystrokes

interface IShortcut {
    val keys: String
    val layout: String

    companion object {
        private val MODIFIERS = mutableListOf("Ctrl", "Alt", "Shift")
        private const val SEPARATOR = "+"

        @JvmStatic
        fun IShortcut.createKeystrokes(
            platform: Key.Platform
        ): Keystrokes {
            val keystrokes = Shortcut.fromString(
                keys,
                platform
            ).keystrokes

            // Each parsed keystroke becomes a KeysWrapper holding the ids of its keys, in parse
            // order.
            val keystrokesStrings = keystrokes.map { keystroke ->
                KeysWrapper(keystroke.keys.map { key ->
                    key.id
                }.toMutableList())
            }.toMutableList()

            return Keystrokes(
                keystrokesStrings, platform.name
            )
        }

        private fun String.hasModifiers(): Boolean {
            return MODIFIERS.any { contains(it) }
        }

        /**
         * Shortcuttery extension to normalize shortcuts with.
         */
        @JvmStatic
        fun String.normalizeModifiers(): String {
            if (!hasModifiers()) {
                return this
            }

            val sb = StringBuilder()
            // Example: "Shift+Ctrl+K" gives the pieces [Shift, Ctrl, K], and the loop below
            // rebuilds it as "Ctrl+Shift+K".
            val pieces = split('+').dropLastWhile { it.isEmpty() }.toMutableList()

            MODIFIERS.stream()
                .filter(pieces::contains)
                .forEach { modifier ->
                    sb.append(modifier)
                    pieces.remove(modifier)

                    // The separator is added only while pieces remain, so "Shift+Ctrl" becomes
                    // "Ctrl+Shift" with no trailing "+".
                    if (pieces.isNotEmpty()) {
                        sb.append(SEPARATOR)
                    }
                }

            if (pieces.isNotEmpty()) {
                for (piece in pieces) {
                    sb.append(piece)
                }
            }

            return sb.toString()
        }
    }

    fun equalsTo(that: String): Boolean {
        // Both sides are normalized, so "Shift+Ctrl+K" and "Ctrl+Shift+K" compare as equal.
        return keys.normalizeModifiers() == that.normalizeModifiers()
    }

    class ShortcutImpl(
        override val layout: String,
        override val keys: String
    ) : IShortcut
}
