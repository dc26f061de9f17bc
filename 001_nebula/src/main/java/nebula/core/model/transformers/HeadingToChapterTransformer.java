/*
 * Turns a flat sequence of headings and following content into nested chapter tags. transform
 * scans a snapshot of the given tag's children and, at each h2 to h6, collects the siblings up to
 * the next heading of the same or higher level. It builds a chapter that carries the heading's
 * text as its title plus copies of those siblings. It then transforms the chapter again, so lower
 * headings inside become sub chapters. The new chapter replaces the heading and the collected
 * siblings. A snippet or if tag ends a section only when it holds a heading with the same name.
 */
package nebula.core.model.transformers;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nebula.core.compiler.renderer.article.ArticleRenderUtils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class HeadingToChapterTransformer implements PsiLevelTransformer {

    public static final HeadingToChapterTransformer INSTANCE = new HeadingToChapterTransformer();

    /**
     * Levels are compared as strings, which gives the right order because each name is h followed
     * by a single digit.
     */
    static final Set<String> HEADINGS = Set.of("h2", "h3", "h4", "h5", "h6");
    static final Set<String> BREAKERS = Set.of("snippet", "if");

    @NotNull
    private XmlTag toChapter(@NotNull XmlTag heading, @NotNull List<XmlTagChild> items) {
        // The chapter is created through the heading but not inserted yet; transform adds it
        // before the heading.
        var chapter = heading.createChildTag("chapter", "", null, false);
        var title = heading.getValue().getTrimmedText();

        // The text is decoded with unescapeHtml4 first, so escapeHtml receives decoded text rather
        // than text that still holds entities such as &amp;.
        chapter.setAttribute("title", ArticleRenderUtils.escapeHtml(StringEscapeUtils.unescapeHtml4(title)));
        // Attributes are copied after title is set, so a title attribute on the heading replaces
        // the computed one. The heading's id, if any, is carried over to the chapter.
        copyAttributes(heading, chapter);

        for (var item : items) {
            chapter.add(item.copy());
        }

        return chapter;
    }

    private boolean hasChildSubHeadings(@NotNull XmlTag tag) {
        return HEADINGS.stream().anyMatch(s -> tag.findFirstSubTag(s) != null);
    }

    /**
     * Searches inside nested breaker tags but otherwise only direct children, and only for a tag
     * named exactly like current. A higher heading inside a breaker does not count.
     */
    private boolean hasSubHeadingsEqualToCurrent(@NotNull XmlTag tag, @NotNull String current) {
        for (XmlTag childTag : tag.getSubTags()) {
            if (BREAKERS.contains(childTag.getName())) {
                var hasThem = hasSubHeadingsEqualToCurrent(childTag, current);
                if (hasThem) {
                    return true;
                }
            } else if (childTag.getName().equals(current)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void transform(@NotNull XmlTag source) {
        var items = new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(source, XmlTagChild.class));
        for (var i = 0; i < items.size(); i++) {
            var child = items.get(i);
            if (child instanceof XmlTag) {
                var tagChild = (XmlTag)child;
                if (HEADINGS.contains(tagChild.getName())) {
                    List<XmlTagChild> subItems = sublistToNextHeading(tagChild, items, i);
                    var chapter = toChapter(tagChild, subItems);
                    // Recursing on the chapter nests lower headings. For h2, x, h3, y, the h2
                    // chapter holds x and an h3 chapter that holds y.
                    if (chapter.getSubTags().length > 0) {
                        transform(chapter);
                    }

                    source.addBefore(chapter, child);
                    dropElements(subItems);
                    dropElement(child);
                    // With the heading at i and n moved siblings at i+1 to i+n, this plus the
                    // loop's i++ lands on i+n+1, the first item not consumed.
                    i += subItems.size();
                } else if (tagChild.getSubTags().length > 0) {
                    transform(tagChild);
                }
            }
        }
    }

    private List<XmlTagChild> sublistToNextHeading(@NotNull XmlTag heading, @NotNull List<XmlTagChild> src, int i) {
        if (i >= src.size() || i < 0) {
            return Collections.emptyList();
        }
        List<XmlTagChild> result = new ArrayList<>();
        var currentHeading = heading.getName();
        for (int j = i + 1; j < src.size(); j++) {
            var child = src.get(j);
            if ((child instanceof XmlTag)) {
                var tagChild = (XmlTag)child;
                // break the loop only if the next heading is of the same or a higher level than current
                if ((HEADINGS.contains(tagChild.getName()) && currentHeading.compareTo(tagChild.getName()) >= 0)
                        || (BREAKERS.contains(tagChild.getName()) && hasSubHeadingsEqualToCurrent(tagChild, currentHeading))) {
                    break;
                }
            }
            result.add(child);
        }
        return result;
    }

    private void copyAttributes(@NotNull XmlTag src, @NotNull XmlTag dest) {
        Arrays.stream(src.getAttributes()).forEach(a -> dest.setAttribute(a.getName(), a.getValue()));
    }
}
