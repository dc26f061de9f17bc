/*
 * Removes wrapper tags by moving copies of their children in front of the wrapper and then
 * deleting the wrapper. The wrappers are pre, span, thead, tbody and md, plus any p that holds
 * nothing but one img. unwrapOrNot handles one tag and then descends into its tag children. Each
 * copied child tag is checked again, so nested wrappers such as a span inside a span are flattened
 * too. transform starts the walk at the given tag and also visits its direct children.
 */
package nebula.core.model.transformers;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ElementUnwrapper implements PsiLevelTransformer {

    public static final ElementUnwrapper INSTANCE = new ElementUnwrapper();

    private static final Map<String, MatchRule> TO_UNWRAP = Map.of(
            "pre", MatchRule.of("pre"),
            "span", MatchRule.of("span"),
            "thead", MatchRule.of("thead"),
            "tbody", MatchRule.of("tbody"),
            "p", MatchRule.of("p").withCondition(new Function<>() {
                @Override
                public Boolean apply(XmlTag xmlTag) {
                    return hasOnlySubTagWithName(xmlTag, "img") && hasOnlyEmptyTextElements(xmlTag);
                }

                private boolean hasOnlySubTagWithName(XmlTag xmlTag, String name) {
                    XmlTag[] subTags = xmlTag.getSubTags();
                    return subTags.length == 1 && subTags[0].getName().equals(name);
                }

                private boolean hasOnlyEmptyTextElements(XmlTag xmlTag) {
                    // Whitespace around the img does not block unwrapping, because only non-blank
                    // text makes this false.
                    return Stream.of(xmlTag.getValue().getTextElements()).allMatch(next -> StringUtil.isEmptyOrSpaces(next.getText()));
                }
            }),
            "md", MatchRule.of("md")
    );

    @Override
    public void transform(@NotNull XmlTag source) {
        unwrapOrNot(source);
        PsiTreeUtil.getChildrenOfTypeAsList(source, XmlTag.class).forEach(this::unwrapOrNot);
    }

    private void unwrapOrNot(@NotNull XmlTag tagItem) {
        if (TO_UNWRAP.containsKey(tagItem.getName()) && TO_UNWRAP.get(tagItem.getName()).matches(tagItem)) {
            // move copies of the children in front of the wrapper, then remove the wrapper itself
            var tagItemChildren = new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(tagItem, XmlTagChild.class));
            var parent = tagItem.getParentTag();
            for (var child : tagItemChildren) {
                // Copies are inserted, so the originals stay in place until dropElements removes
                // them below. Each copy lands just before the wrapper, which keeps the children in
                // their original order.
                PsiElement added = parent.addBefore(child.copy(), tagItem);
                if (added instanceof XmlTag) {
                    unwrapOrNot((XmlTag)added);
                }
            }
            dropElements(tagItemChildren);
            dropElement(tagItem);
        }
        PsiTreeUtil.getChildrenOfTypeAsList(tagItem, XmlTag.class).forEach(this::unwrapOrNot);
    }
}
