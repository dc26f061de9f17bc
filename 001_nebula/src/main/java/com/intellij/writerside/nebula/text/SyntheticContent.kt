/*
 * Turns an article's model into plain Markdown text and parses it as a Markdown PSI file. It then
 * collects Grazie TextContent from the headers and paragraphs, and for each content keeps the
 * model elements and original source ranges it overlaps. Builder.build runs the pipeline:
 * SyntheticContentVisitor walks the article model and groups text into a SyntheticDocument of
 * chapters and paragraphs. extractText renders that document as Markdown while recording maps from
 * synthetic ranges to model elements and to source ranges, and ExtractedText parses the Markdown
 * and filters those maps for each content. Offsets in every map depend on startIdx advancing
 * exactly as characters are appended.
 */
package com.intellij.writerside.nebula.text

import com.intellij.grazie.text.TextContent
import com.intellij.grazie.text.TextExtractor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.writerside.nebula.apidoc.tags.ApiDocBase
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.Article
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.P
import nebula.core.content.article.tags.Title
import nebula.core.model.ModelBaseElement
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelTextElement
import nebula.core.model.RecursiveModelVisitor
import nebula.util.CapsUtils
import nebula.util.readActionIfNeeded
import org.intellij.plugins.markdown.lang.MarkdownLanguage
import org.intellij.plugins.markdown.lang.psi.MarkdownRecursiveElementVisitor
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownFile
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownHeader
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownParagraph

private const val SYNTHETIC_FILE_NAME = "file.md"

/**
 * The constructor is private, so instances come only from Builder.build; text is the generated
 * Markdown and psiFile is its parsed form.
 */
class SyntheticContent private constructor(
    val content: List<BoundTextContent>, val psiFile: PsiFile, val text: String
) {

    /**
     * Pairs one extracted TextContent with the entries of both maps whose synthetic ranges share
     * at least one character with that content's ranges in the synthetic file.
     */
    data class BoundTextContent(
        val content: TextContent,
        val elements: Map<TextRange, ModelBaseElement<*>>,
        val ranges: Map<TextRange, TextRange>
    )

    class Builder(val article: Article, val productProfile: ProductProfile) {

        /**
         * The whole build runs in this order: render the text, parse it and extract contents, then
         * bind each content to the overlapping mappings.
         */
        fun build(): SyntheticContent {
            val extractedText = extractText(productProfile)
            val textContentList = extractedText.extractAllContent()

            val boundTextContentList = textContentList.map { tc ->
                BoundTextContent(
                    tc,
                    extractedText.findModelElementsBySyntheticRanges(tc.rangesInFile),
                    extractedText.findOriginalRangesBySyntheticRanges(tc.rangesInFile)
                )
            }

            return SyntheticContent(boundTextContentList, extractedText.psiFile, extractedText.text)
        }

        /**
         * Returns null when the article has no root, in which case the synthetic text stays empty.
         */
        private fun extractSyntheticDocument(productProfile: ProductProfile): SyntheticDocument? {
            val root = article.root ?: return null
            val documentTitle = article.getTitle(productProfile, CapsUtils.CapsModifier.ASWRITTEN)

            val syntheticDocument = SyntheticDocument(root, documentTitle, root.titleRange)
            // finishGeneration must follow accept, because the last open chapter and paragraph are
            // only added to the document there.
            SyntheticContentVisitor(syntheticDocument).also { root.accept(it) }.finishGeneration()

            return syntheticDocument
        }

        private fun extractText(
            productProfile: ProductProfile
        ): ExtractedText {
            // Both maps are keyed by ranges in the synthetic text; LinkedHashMap keeps the keys in
            // the order the text was written.
            val elementMapping = LinkedHashMap<TextRange, ModelBaseElement<*>>()
            val rangeMapping = LinkedHashMap<TextRange, TextRange>()

            val project: Project = article.helpSolution.ideaProject

            val sb = StringBuilder()
            var startIdx = 0

            // document
            extractSyntheticDocument(productProfile)?.let { document ->
                val documentTitle = document.title?.let { "# $it" }

                // document title
                documentTitle?.let {
                    // startIdx is still 0 here, so the length doubles as the end offset; for the
                    // title "Intro", "# Intro" maps (0,7) and the next text starts at 9.
                    with(it.length) {
                        // The synthetic range includes the "# " prefix, and it maps to the
                        // document's title source range when one exists.
                        TextRange(startIdx, this).let { synRange ->
                            elementMapping[synRange] = document.container
                            document.titleRange?.let { range ->
                                rangeMapping[synRange] = range
                            }
                        }
                        sb.append(it).append('\n').append('\n')
                        // The extra 2 accounts for the blank line that separates Markdown blocks.
                        startIdx = this + 2
                    }
                }

                // chapters
                document.chapters.forEach { chapter ->
                    // chapter title
                    chapter.title
                        ?.let { removeExtraSpaces(it)?.let { s -> "#".repeat(chapter.level) + " " + s } }
                        ?.let { chapterMarkdownTitle ->
                            with(chapterMarkdownTitle.length) {
                                // For a level-2 chapter "Setup" starting at 9, "## Setup" maps
                                // (9,17) and startIdx becomes 19.
                                TextRange(startIdx, startIdx + this).let { synRange ->
                                    elementMapping[synRange] = chapter.container
                                    chapter.titleRange?.let { range ->
                                        rangeMapping[synRange] = range
                                    }
                                }
                                // A chapter with no title, or one whose cleaned title is null,
                                // writes no heading, and its paragraphs follow directly.
                                sb.append(chapterMarkdownTitle).append('\n').append('\n')
                                startIdx += this + 2
                            }
                        }

                    // chapter paragraphs
                    chapter.paragraphs.forEach { paragraph ->
                        if (paragraph.isNotEmpty) {
                            // Fragments are joined with at most one space between them, and
                            // startIdx is advanced for each appended character so fragment ranges
                            // stay aligned with sb.
                            val paragraphText = with(StringBuilder()) {
                                // skipSpace carries the previous fragment's trailing whitespace,
                                // or a whitespace-only fragment, forward into a single leading
                                // space on the next non-empty fragment.
                                var skipSpace = false
                                paragraph.fragments.forEach { fragment ->
                                    val fragmentText = fragment.text
                                    if (fragmentText.isNotEmpty()) {
                                        if (skipSpace || fragment.spaceBefore) {
                                            // At startIdx 19, fragments "Click" (space after) and
                                            // "here" map (19,24) and (25,29), because this space
                                            // moves startIdx to 25.
                                            append(' ')
                                            startIdx++
                                        }
                                        skipSpace = fragment.spaceAfter

                                        with(fragmentText.length) {
                                            TextRange(startIdx, startIdx + this).let { synRange ->
                                                elementMapping[synRange] = fragment.container
                                                // The fragment's word ranges are relative to its
                                                // normalized text, so they are shifted to absolute
                                                // synthetic offsets; their values are already source
                                                // offsets.
                                                fragment.rangeMapping.forEach { (key, value) ->
                                                    rangeMapping[key.shiftRight(startIdx)] = value
                                                }
                                            }
                                            startIdx += this
                                        }
                                        append(fragmentText)
                                    } else if (fragment.originalText.isNotEmpty()) {
                                        // A fragment made only of whitespace adds no text, but the
                                        // next fragment still gets a separating space.
                                        skipSpace = true
                                    }
                                }
                                toString()
                            }

                            // Empty paragraphs add no blank line and leave startIdx unchanged,
                            // since no fragment advanced it.
                            if (paragraphText.isNotEmpty()) {
                                sb.append(paragraphText).append('\n').append('\n')
                                startIdx += 2
                            }
                        }
                    }
                }
            }

            val newText = sb.toString()

            // The ".md" name together with MarkdownLanguage makes the in-memory file parse as
            // Markdown, so headers and paragraphs become PSI elements.
            val psiFile = PsiFileFactory.getInstance(project).createFileFromText(
                SYNTHETIC_FILE_NAME,
                MarkdownLanguage.INSTANCE,
                newText
            )!!

            return ExtractedText(newText, psiFile, elementMapping, rangeMapping)
        }

        data class ExtractedText(
            val text: String,
            val psiFile: PsiFile,
            val elementMapping: Map<TextRange, ModelBaseElement<*>>,
            val rangeMapping: Map<TextRange, TextRange>
        ) {

            /**
             * Collects contents in visit order from each header's content element, which excludes
             * the leading '#' marks, and from each paragraph.
             */
            fun extractAllContent(): List<TextContent> {
                val textContentList = mutableListOf<TextContent>()

                fun extractTextFrom(element: PsiElement) {
                    val texts = TextExtractor.findTextsAt(element, TextContent.TextDomain.ALL)
                    textContentList.addAll(texts)
                }

                // PSI traversal needs read access, so the walk runs under a read action when the
                // caller does not already hold one.
                readActionIfNeeded {
                    (psiFile as? MarkdownFile)?.run {
                        accept(object : MarkdownRecursiveElementVisitor() {

                            override fun visitHeader(header: MarkdownHeader) {
                                header.contentElement?.also(::extractTextFrom)
                                // The super calls keep the recursive walk going, so headers and
                                // paragraphs nested in other elements are also reached.
                                super.visitHeader(header)
                            }

                            override fun visitParagraph(paragraph: MarkdownParagraph) {
                                extractTextFrom(paragraph)
                                super.visitParagraph(paragraph)
                            }

                        })
                    }
                }

                return textContentList
            }

            /**
             * An empty key lying inside a content range would still pass intersectsStrict, so
             * empty keys are excluded explicitly; keys that only touch a range at an edge, such as
             * (0,5) against (5,10), are not matched.
             */
            fun findModelElementsBySyntheticRanges(ranges: List<TextRange>): Map<TextRange, ModelBaseElement<*>> {
                return elementMapping.filter {
                    val (k, _) = it
                    ranges.any { range -> !k.isEmpty && k.intersectsStrict(range) }
                }
            }

            /**
             * Uses the same overlap rule as findModelElementsBySyntheticRanges, applied to the
             * synthetic-to-source map.
             */
            fun findOriginalRangesBySyntheticRanges(ranges: List<TextRange>): Map<TextRange, TextRange> {
                return rangeMapping.filter {
                    val (k, _) = it
                    ranges.any { range -> !k.isEmpty && k.intersectsStrict(range) }
                }
            }

        }

        private sealed class SyntheticElement(val container: ModelBaseElement<*>) {
            val range get() = container.baseElement?.textRange
        }

        /**
         * text is the whitespace-normalized form and originalText is the raw input; the space
         * flags record whether the raw text began or ended with whitespace.
         */
        private data class FragmentWithLocations(
            val container: ModelBaseElement<*>,
            val text: String,
            val rangeMapping: Map<TextRange, TextRange>,
            val originalText: String,
            val originalTextLength: Int,
            val spaceBefore: Boolean,
            val spaceAfter: Boolean,
        )

        private class SyntheticParagraph(container: ModelBaseElement<*>) : SyntheticElement(container) {
            private val _fragments = ArrayList<FragmentWithLocations>()
            /**
             * Set once any added fragment normalizes to non-empty text; extractText skips
             * paragraphs where it stays false.
             */
            private var notEmpty = false

            val fragments get() = _fragments

            val isNotEmpty get() = notEmpty

            /**
             * baseOffset is the source offset of text's first character and defaults to the
             * container's start.
             */
            fun add(container: ModelBaseElement<*>, text: String, baseOffset: Int = container.textRange.startOffset) {
                val rangeMapping = LinkedHashMap<TextRange, TextRange>()

                val s = normalizeAndUpdateRanges(text, rangeMapping, baseOffset)
                if (s.isNotEmpty()) {
                    notEmpty = true
                }
                // The first fragment never asks for a leading space, so a paragraph does not begin
                // with one from its own text.
                val spaceBefore = _fragments.isNotEmpty() && startsWithSpace(text)
                val spaceAfter = endsWithSpace(text)

                _fragments.add(FragmentWithLocations(container, s, rangeMapping, text, text.length, spaceBefore, spaceAfter))
            }

            /**
             * Used only for toString; extractText builds its own text from the fragments.
             */
            val text: String
                get() = removeExtraSpaces(buildString { _fragments.forEach { append(it.text) } })

            override fun toString() = "SyntheticParagraph:$text"

            companion object {
                /**
                 * Collapses each whitespace run to one space, drops leading whitespace and one
                 * trailing space, and maps each word's synthetic range to its absolute source
                 * range.
                 */
                private fun normalizeAndUpdateRanges(
                    text: String,
                    rangeMapping: MutableMap<TextRange, TextRange>,
                    baseOffset: Int,
                ): String {
                    var origStart = 0
                    var synStart = 0

                    // origIdx counts every raw character from baseOffset, while synIdx counts only
                    // characters that were kept.
                    var origIdx = baseOffset
                    var synIdx = 0

                    var inside = false
                    val sb = StringBuilder()
                    text.toCharArray().forEachIndexed { _, char ->
                        val isSpace = char.isWhitespace()
                        if (inside) {
                            // The first whitespace after a word closes it: a single space is kept
                            // and the word's range pair is recorded.
                            if (isSpace) {
                                sb.append(' ')
                                inside = false
                                TextRange(synStart, synIdx).let { synRange ->
                                    TextRange(origStart, origIdx).let { origRange ->
                                        rangeMapping[synRange] = origRange
                                    }
                                }
                            } else {
                                sb.append(char)
                            }
                            origIdx++
                            synIdx++
                            return@forEachIndexed
                        }

                        // Whitespace outside a word is dropped, so only the source index moves.
                        if (isSpace) {
                            origIdx++
                            return@forEachIndexed
                        }

                        // A non-space character outside a word starts a new word at the current
                        // indices; for "  ab  c" at base 10, words map (0,2)->(12,14) and
                        // (3,4)->(16,17), giving "ab c".
                        inside = true
                        origStart = origIdx
                        synStart = synIdx
                        sb.append(char)
                        synIdx++
                        origIdx++
                    }

                    // A word running to the end of the text has no closing space, so its mapping
                    // is recorded here.
                    if (inside) {
                        TextRange(synStart, synIdx).let { synRange ->
                            TextRange(origStart, origIdx).let { origRange ->
                                rangeMapping[synRange] = origRange
                            }
                        }
                    }

                    return buildString {
                        sb.toString().let {
                            append(
                                when {
                                    // Since runs are already collapsed, at most one trailing space
                                    // remains to be trimmed.
                                    it.endsWith(' ') -> it.substring(0, it.length - 1)
                                    else -> it
                                }
                            )
                        }
                    }
                }
            }

        }

        private class SyntheticChapter(
            container: ModelBaseElement<*>,
            val level: Int,
            val title: String? = null,
            val titleRange: TextRange? = null
        ) : SyntheticElement(container) {
            private val _paragraphs = ArrayList<SyntheticParagraph>()
            val paragraphs get() = _paragraphs
            fun add(paragraph: SyntheticParagraph) {
                _paragraphs.add(paragraph)
            }
        }

        private class SyntheticDocument(
            container: ModelBaseElement<*>,
            val title: String? = null,
            val titleRange: TextRange? = null,
        ) : SyntheticElement(container) {
            private val _chapters = ArrayList<SyntheticChapter>()
            val chapters get() = _chapters
            fun add(chapter: SyntheticChapter) {
                _chapters.add(chapter)
            }
        }

        private class SyntheticContentVisitor(val document: SyntheticDocument) : RecursiveModelVisitor() {

            /**
             * Starts at 1 so chapters directly under the root become level 2 ("##"), below the
             * document's "#" title.
             */
            private var currentChapterLevel = 1
            private var currentChapter: SyntheticChapter? = null
            private var currentParagraph: SyntheticParagraph? = null

            private fun createChapterAndMakeItCurrent(
                container: ModelBaseElement<*>,
                title: String? = null,
                titleRange: TextRange? = null
            ): SyntheticChapter {
                // Starting a chapter closes the previous one: its open paragraph is attached and
                // the chapter is added to the document, so chapters appear in creation order.
                currentChapter?.also {
                    currentParagraph?.also { paragraph -> it.add(paragraph); currentParagraph = null }
                    document.add(it)
                }

                return SyntheticChapter(container, currentChapterLevel, title, titleRange).also {
                    currentChapter = it
                }
            }

            private fun completeCurrentParagraph() {
                val c = currentChapter ?: return
                val p = currentParagraph ?: return
                c.add(p)
                currentParagraph = null
            }

            private fun createParagraphAndMakeItCurrent(
                container: ModelBaseElement<*>,
            ): SyntheticParagraph {
                // Text that arrives before any chapter creates an untitled chapter at the current
                // level to hold it.
                val chapter = currentChapter ?: createChapterAndMakeItCurrent(container)
                currentParagraph?.also { chapter.add(it) }
                return SyntheticParagraph(container).also {
                    currentParagraph = it
                }
            }

            /**
             * Text outside a <p> joins whichever paragraph is open, so adjacent loose text
             * elements share one paragraph.
             */
            private fun getOrCreateParagraph(container: ModelBaseElement<*>): SyntheticParagraph {
                return currentParagraph ?: createParagraphAndMakeItCurrent(container)
            }

            fun finishGeneration() {
                currentChapter?.also {
                    currentParagraph?.also(it::add)
                    document.add(it)
                }
                currentParagraph = null
                currentChapter = null
            }

            override fun visitChapter(element: Chapter) {
                // The level is raised before the chapter is created and lowered after its
                // children, so the level follows nesting depth.
                currentChapterLevel++
                createChapterAndMakeItCurrent(element, element.titleText, element.titleRange)
                super.visitChapter(element)
                currentChapterLevel--
            }

            override fun visitP(element: P) {
                createParagraphAndMakeItCurrent(element)
                super.visitP(element)
                // Closing the paragraph after the children means text following the <p> starts a
                // new paragraph.
                completeCurrentParagraph()
            }

            /**
             * super is not called, so only the link's simple title enters the text and its
             * children are not added a second time. Its words are mapped from the link's first
             * text, or from the link's start when it has none.
             */
            override fun visitA(element: A) {
                val p = getOrCreateParagraph(element)
                // Follows first children down while they are tag elements, ending at the link's
                // deepest first descendant.
                val firstText = generateSequence<ModelBaseElement<*>>(element) { (it as? ModelTagElement)?.children?.firstOrNull() }.last()
                p.add(element, element.simpleTitle, firstText.textRange.startOffset)
            }

            // Code blocks, API docs and titles are left out of the synthetic text.
            override fun visitCodeBlock(element: CodeBlock) {
            }

            override fun visitApiDocBase(element: ApiDocBase) {
            }

            override fun visitTitle(element: Title) {
                // Titles are skipped here because chapter and document titles are taken separately
                // through titleText and getTitle.
                return
            }

            override fun visitTextElement(element: ModelTextElement) {
                val p = getOrCreateParagraph(element)
                p.add(element, element.getTextContent())
            }

        }
    }

    companion object {
        /**
         * Prefers the title element's range and falls back to the range of the "title" attribute
         * value; null when neither exists.
         */
        private val ModelTagElement.titleRange: TextRange?
            get() = titleElement?.baseElement?.textRange ?: baseElement?.getAttribute("title")?.valueElement?.textRange
    }
}
