/*
 * Contract for in-place rewrites of an XML PSI tree rooted at a tag, with shared helpers for
 * deleting elements.
 */
package nebula.core.model.transformers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiLevelTransformer {

    void transform(@NotNull XmlTag source);

    default <T extends PsiElement> void dropElements(@NotNull Collection<T> toDrop) {
        toDrop.forEach(this::dropElement);
    }

    default <T extends PsiElement> void dropElement(@Nullable T element) {
        // Null elements, and elements already deleted (for instance together with a removed
        // ancestor), are skipped.
        if (element != null && element.isValid()) {
            element.delete();
        }
    }
}
