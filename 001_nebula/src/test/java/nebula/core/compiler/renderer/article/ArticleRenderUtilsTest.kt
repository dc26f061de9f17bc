/*
 * Checks ArticleRenderUtils.escapePotentiallyEscapedText through a local wrapper. Plain text
 * passes through, markup characters become entities, and entities already in the text are not
 * escaped again, so a second pass changes nothing.
 */
package nebula.core.compiler.renderer.article

import org.junit.Assert
import org.junit.Test

class ArticleRenderUtilsTest : Assert() {

    @Test
    fun escapeSimpleCases() {
        // Empty input yields an empty string, not null.
        assertEquals("", escapeHtml(""))
        assertEquals("quick brown fox jumps over the lazy dog", escapeHtml("quick brown fox jumps over the lazy dog"))
        assertEquals("aBCd efg-42 654 zY_X", escapeHtml("aBCd efg-42 654 zY_X"))
        assertEquals(
            "List&lt;String&gt; has one type parameter, but Map&lt;String, Integer&gt; has 2",
            escapeHtml("List<String> has one type parameter, but Map<String, Integer> has 2")
        )
        assertEquals("Proctor&amp;Gamble", escapeHtml("Proctor&Gamble"))
        // The existing "&amp;" is kept as written while the bare "&" after it becomes "&amp;",
        // giving two entities rather than "&amp;amp;".
        assertEquals("Q&amp;&amp; &lt;b&gt;", escapeHtml("Q&amp;& <b>"))
        // Cyrillic letters pass through unchanged; only the double quotes become entities.
        assertEquals("He said &quot;Поехали!&quot;", escapeHtml("He said \"Поехали!\""))
    }

    @Test
    fun escapeExoticCharacters() {
        // Characters outside ASCII become named entities rather than numeric references.
        assertEquals("&Agrave;&micro;&oslash;&THORN;", escapeHtml("Àµø\u00DE"))
    }

    @Test
    fun escapeAlreadyEscapedText() {
        listOf(
            "List<String>",
            "Map<Pair<K,V>,List<String>>",
            " \"bread\", 'butter' & `Rabinovich` and sons ",
            "Àµø\u00DE"
        ).forEach { s ->
            val firstEscape = escapeHtml(s)!!
            val secondEscape = escapeHtml(firstEscape)
            // Escaped output must be a fixed point, including named entities produced for the
            // Latin-1 letters.
            assertEquals("for `$s`", firstEscape, secondEscape)
        }
    }

    private fun escapeHtml(text: String): String? {
        return ArticleRenderUtils.escapePotentiallyEscapedText(text)
    }
}
