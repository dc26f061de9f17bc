/*
 * Flattens h1 to h6 headings that contain nested tags into plain text, at any depth below the
 * given tag. For a matching heading, the text of every XmlText node beneath it is joined in
 * document order. The nested tags are then deleted, and the joined string becomes the heading's
 * value. Headings without sub tags are left as they are, and matched headings are not searched
 * further.
 */
package nebula.core.model.transformers;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ElementTextExtractor implements PsiLevelTransformer {

    public static final ElementTextExtractor INSTANCE = new ElementTextExtractor();

    private static final Map<String, MatchRule> TO_EXTRACT = Map.of(
        "h1", MatchRule.of("h1"),
        "h2", MatchRule.of("h2"),
        "h3", MatchRule.of("h3"),
        "h4", MatchRule.of("h4"),
        "h5", MatchRule.of("h5"),
        "h6", MatchRule.of("h6")
    );

    @Override
    public void transform(@NotNull XmlTag source) {
        var items = new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(source, XmlTag.class));
        for (var tagItem : items) {
            if (TO_EXTRACT.containsKey(tagItem.getName()) && TO_EXTRACT.get(tagItem.getName()).matches(tagItem)) {
                XmlTag[] tags = tagItem.getSubTags();
                if (tags != null && tags.length > 0) {
                    // Text nodes at every depth are collected, so <h2>Intro <b>fast</b> path</h2>
                    // yields "Intro fast path".
                    var newText = PsiTreeUtil.findChildrenOfType(tagItem, XmlText.class).stream()
                            .map(XmlText::getText)
                            .collect(Collectors.joining());
                    dropElements(Arrays.asList(tags));
                    tagItem.getValue().setText(newText);
                }
            } else {
                this.transform(tagItem);
            }
        }
    }
}
