/*
 * Checks the Markdown pipeline: the conversion of a sample to topic XML, metadata from front
 * matter and instance-specific headings, and the page built from a Markdown topic of the shared
 * IDE project.
 */
package com.intellij.writerside.nebula.markdown

import com.intellij.writerside.nebula.IdeTestProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownToTopicTest {

    private val md = """
        # Guide

        Some **bold** and `code` text, see [setup](setup.md#install).

        ## Install {id="custom-install"}

        > Back up first.
        {style="warning"}

        | Key | Value |
        |-----|-------|
        | a   | 1     |

        ```kotlin
        val x = 1 < 2
        ```
    """.trimIndent()

    @Test
    fun markdownBecomesTopicXml() {
        val xml = md.newTransformMarkdownToXml("guide.md")
        listOf(
            """id="guide" title="Guide"""",
            "<control>bold</control>",
            "<code>code</code>",
            """<a href="setup.md" anchor="install">setup</a>""",
            """<chapter title="Install" id="custom-install">""",
            "<warning>",
            "<table>",
            "<td>Key</td>",
            """<code-block lang="kotlin">""",
            "val x = 1 &lt; 2",
        ).forEach { assertTrue("$it in\n$xml", it in xml) }
        assertTrue(xml, Regex("<title>\\s*Guide\\s*</title>") in xml)
        // The {style="warning"} attribute becomes the warning element and leaves no style
        // attribute in the XML.
        assertTrue(xml, "style=" !in xml)
    }

    @Test
    fun instanceTitleAndFrontMatterGoToMetadata() {
        // help-id in the front matter becomes auxId; the second heading, marked for instance web,
        // gives web its own title, and any other instance falls back to the first.
        val metadata = computeMarkdownMetadata("---\nhelp-id: g1\n---\n# Guide\n\n# Guide for web {instance=\"web\"}\n")
        assertEquals("g1", metadata.auxId)
        assertEquals("Guide", metadata.title)
        assertEquals("Guide for web", metadata.title("web"))
        assertEquals("Guide", metadata.title("desktop"))
    }

    @Test
    fun markdownTopicBecomesPage() {
        val page = IdeTestProject.page("notes.html")
        // The page keeps the sentence's text exactly, grammar mistakes included.
        assertTrue(page, Regex("<h1 id=\"notes.md\"[^>]*>Notes</h1><p[^>]*>This are a example of bad grammar.</p>") in page)
    }
}
