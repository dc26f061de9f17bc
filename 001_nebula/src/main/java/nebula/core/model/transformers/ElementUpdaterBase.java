/*
 * Base for transformers that apply a per-tag-name list of rules to every tag below a given tag.
 * transform walks the child tags depth first, and for each one tries the subclass's rules for its
 * name in order. Only the first pair whose MatchRule is null or matches has its UpdateRule
 * applied, with the HelpSolution given at construction. A tag is updated before its own children
 * are visited.
 */
package nebula.core.model.transformers;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Map;

import nebula.core.project.HelpSolution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ElementUpdaterBase implements PsiLevelTransformer {

    private final HelpSolution mySolution;

    public ElementUpdaterBase(@NotNull HelpSolution solution) {
        mySolution = solution;
    }

    @NotNull
    protected abstract Map<String, List<Pair<MatchRule, UpdateRule>>> getRules();

    @Override
    public final void transform(@Nullable XmlTag tag) {
        if (tag != null) {
            PsiTreeUtil.getChildrenOfTypeAsList(tag, XmlTag.class).forEach(tagItem -> {
                if (getRules().containsKey(tagItem.getName())) {
                    List<Pair<MatchRule, UpdateRule>> pairs = getRules().get(tagItem.getName());
                    for (var pair : pairs) {
                        // A null MatchRule accepts any tag with this name, so pairs after it in
                        // the same list are never reached.
                        if (pair.first == null || pair.first.matches(tagItem)) {
                            pair.second.update(tagItem, mySolution);
                            break;
                        }
                    }
                }
                if (tagItem.getChildren().length > 0) {
                    this.transform(tagItem);
                }
            });
        }
    }
}
