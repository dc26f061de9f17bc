/*
 * Strips disallowed markup from link text. It descends through tags until it reaches an a tag.
 * There, each direct child tag whose name is not in A.ALLOWED_LINK_CHILDREN is replaced by its
 * first text node. A child tag without a text node stays, and tags deeper inside the link are not
 * visited.
 */
package nebula.core.model.transformers;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlText;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import nebula.core.content.article.tags.A;

import org.jetbrains.annotations.NotNull;

public class MdLinkUpdater implements PsiLevelTransformer {

    public static final MdLinkUpdater INSTANCE = new MdLinkUpdater();

    @Override
    public void transform(@NotNull XmlTag source) {
        if (source.getName().equals("a")) {
            List<XmlTagChild> linkChildren = PsiTreeUtil.getChildrenOfAnyType(source, XmlTag.class, XmlText.class);
            linkChildren.forEach(xmlTagChild -> {
                if (xmlTagChild instanceof XmlTag && !A.ALLOWED_LINK_CHILDREN.contains(((XmlTag) xmlTagChild).getName())) {
                    XmlText xmlText = PsiTreeUtil.getChildOfType(xmlTagChild, XmlText.class);
                    if (xmlText != null) {
                        // Only the first XmlText child survives, so if x is not allowed, <x>one
                        // <y/> two</x> leaves just "one ".
                        xmlTagChild.replace(xmlText);
                    }
                }
            });
        } else {
            // getChildrenOfType returns null when there are no child tags, hence the Optional.
            Optional.ofNullable(PsiTreeUtil.getChildrenOfType(source, XmlTag.class))
                    .ifPresent(xmlTags -> Arrays.stream(xmlTags).forEach(this::transform));
        }
    }
}
