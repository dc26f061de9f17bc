/*
 * Gives h2 to h6 headings below the given tag an id derived from their trimmed text, using the
 * IdGeneratorMode chosen at construction. Headings whose id is already set and not blank keep it.
 * Headings are not searched for nested tags. h1 is not in the heading set, so its contents are
 * searched like any other tag.
 */
package nebula.core.model.transformers;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import nebula.core.model.IdGeneratorKt;
import nebula.core.model.IdGeneratorMode;

import org.jetbrains.annotations.NotNull;

public class HeadingIdAssigner implements PsiLevelTransformer {

    private final IdGeneratorMode mode;

    public HeadingIdAssigner(IdGeneratorMode mode) {
        this.mode = mode;
    }

    private String idFromString(@NotNull String src) {
        return IdGeneratorKt.computeIdFromString(src, mode);
    }

    @Override
    public void transform(@NotNull XmlTag source) {
        for (XmlTag tagItem : PsiTreeUtil.getChildrenOfTypeAsList(source, XmlTag.class)) {
            if (HeadingToChapterTransformer.HEADINGS.contains(tagItem.getName())) {
                if (StringUtil.isEmptyOrSpaces(tagItem.getAttributeValue("id"))) {
                    tagItem.setAttribute("id", idFromString(tagItem.getValue().getTrimmedText()));
                }
            } else {
                this.transform(tagItem);
            }
        }
    }
}
