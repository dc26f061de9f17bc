package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public interface HelpIdHolder {
    @NonNls
    String HELP_ID = "help-id";

    /**
     * @return the value of the help-id property if this element has one
     */
    @Nullable
    default String getHelpId() {
        // Implementors must be ModelTagElement subclasses, or this cast throws ClassCastException.
        return ((ModelTagElement) this).getProperty(HELP_ID);
    }

    /**
     * Splits the value of the help-id property by the semi-colon sign.
     *
     * @return the list of split values or an empty list if the value of the help-id is not present.
     */
    default List<String> getHelpIdAsList() {
        final String helpId = getHelpId();
        // Pieces are not trimmed, so "a; b" gives ["a", " b"]. Trailing empty pieces are dropped,
        // and a null or blank value gives an empty list.
        return StringUtil.isEmptyOrSpaces(helpId) ? Collections.emptyList() : Arrays.asList(helpId.split(";"));
    }
}
