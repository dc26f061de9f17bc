/*
 * Describes a keyboard layout and its LayoutInfo, which also derives a lowercase publication id
 * from the layout id.
 */
package com.intellij.writerside.nebula.keymaps

import com.jetbrains.webhelp.shortcuttery.shortcuts.Key
import java.util.Locale
import nebula.util.TextUtils
import nebula.util.TokenFilter

interface ILayout {

    val availableInProducts: TokenFilter

    val name: String

    val platform: Key.Platform

    val actions: List<IAction?>

    data class LayoutInfo(
        val id: String,
        val name: String,
        val platform: Key.Platform,
    ) {
        // Computed once per instance. Brackets and # are removed, plus, space and $ become
        // underscores, runs of underscores shrink to one, and the result is lowercased in the
        // default locale.
        val publicationId: String by lazy {
            TextUtils.ReplaceAll.`in`(id)
                .what("[()#]").with("")
                .perform()
                .what("[+ $]").with("_")
                .perform()
                .what("_{2,}").with("_")
                .perform()
                .toString().lowercase(Locale.getDefault())
        }
    }
}
