/*
 * Looks up IntelliJ Language objects by id with casing fallbacks, and defines LangInfo, a plain
 * holder for three language names.
 */
package nebula.util;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LangUtils {

    public static class LangInfo {

        public final String displayName;
        public final String converterName;
        public final String internalName;

        public LangInfo(String displayName, String converterName, String internalName) {

            this.displayName = displayName;
            this.converterName = converterName;
            this.internalName = internalName;
        }

    }

    @Nullable
    public static Language findLanguage(@NotNull String id) {
        Language lang = Language.findLanguageByID(id);
        if (lang != null) return lang;
        lang = Language.findLanguageByID(id.toLowerCase());
        if (lang != null) return lang;
        lang = Language.findLanguageByID(id.toUpperCase());
        if (lang != null) return lang;
        return Language.findLanguageByID(StringUtil.capitalize(id));
    }


}
