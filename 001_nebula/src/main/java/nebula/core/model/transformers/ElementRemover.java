/*
 * Deletes each dt tag found anywhere below the given tag; the given tag itself is not checked.
 * Each child tag is looked up by name in the rule map and then tested with its MatchRule. Tags
 * that are kept are searched recursively.
 */
package nebula.core.model.transformers;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ElementRemover implements PsiLevelTransformer {

    public static final ElementRemover INSTANCE = new ElementRemover();

    private static final Map<String, MatchRule> TO_REMOVE = Map.of(
        "dt", MatchRule.of("dt")
    );

    @Override
    public void transform(@NotNull XmlTag source) {
        var items = new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(source, XmlTag.class));
        for (var tagItem : items) {
            // A deleted dt goes with its whole subtree, so nothing inside it is visited.
            if (TO_REMOVE.containsKey(tagItem.getName()) && TO_REMOVE.get(tagItem.getName()).matches(tagItem)) {
                tagItem.delete();
            } else {
                this.transform(tagItem);
            }
        }
    }
}
