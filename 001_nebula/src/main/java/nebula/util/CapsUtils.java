/*
 * Changes the letter case of text according to a CapsModifier, then puts the words from a per-mode
 * ignore list back to their listed spelling. The nullable entry point takes the ignore list from
 * the root of an IgnoreCapsModelOwner and uses the JVM's default ICU locale. The other overload
 * takes the locale and the list as arguments. ASWRITTEN leaves the text unchanged and skips the
 * list.
 */
package nebula.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.RuleBasedBreakIterator;
import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import nebula.core.content.ignore.IgnoreCapsModelOwner;
import nebula.core.content.ignore.IgnoreForMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CapsUtils {

    public static final ULocale DEFAULT_LOCALE = ULocale.ROOT;

    @NotNull
    public static String toSentenceCase(@NotNull String str, @NotNull ULocale uLocale) {
        return UCharacter.toTitleCase(uLocale, str, RuleBasedBreakIterator.getSentenceInstance(uLocale), UCharacter.TITLECASE_NO_LOWERCASE);
    }

    @NotNull
    public static String toTitleCase(@NotNull ULocale uLocale, @NotNull String str) {
        return UCharacter.toTitleCase(uLocale, str, BreakIterator.getWordInstance(uLocale), UCharacter.TITLECASE_NO_LOWERCASE);
    }

    public enum CapsModifier {

        SENTENCE("sentence"), TITLE("title"), ASWRITTEN("aswritten"), LOWER("lower"), UPPER("upper");

        private final String value;

        CapsModifier(@NotNull String value) {
            this.value = value;
        }

        @NotNull
        public String getValue() {
            return value;
        }

        @NotNull
        public static CapsModifier toEnum(@NotNull String s, Supplier<CapsModifier> defaultAction) {
            return Arrays.stream(CapsModifier.values()).filter(value -> value.getValue().equals(s)).findFirst().orElseGet(defaultAction);
        }

    }

    @Nullable
    public static String capitalizeByModifier(@Nullable String str, @NotNull CapsModifier capsModifier, @Nullable IgnoreCapsModelOwner ignoreCapsModelOwner) {
        if (str == null) return null;
        return capitalizeByModifier(str, capsModifier, ULocale.getDefault(), getIgnoreList(ignoreCapsModelOwner, capsModifier));
    }

    @NotNull
    public static String applyIgnoreList(@NotNull String s, @NotNull CapsModifier capsModifier, @NotNull List<String> ignoreList) {
        AtomicReference<String> tempStr = new AtomicReference<>(s);
        ignoreList.forEach(e -> tempStr.set(TextUtils.ReplaceAll.in(tempStr.get()).what((capsModifier == CapsModifier.TITLE) ? "(?<!(^|-[ ]?))(?i:\\b(?<!\\.)" + e + "\\b)" : "(?i:\\b" + e + "\\b)").with(e).perform().toString()));
        return tempStr.get();
    }

    @NotNull
    public static List<String> getIgnoreList(@Nullable IgnoreCapsModelOwner ignoreCapsModelOwner, @NotNull CapsModifier capsModifier) {
        // A null owner, a null root and ASWRITTEN all end in an empty list.
        if (ignoreCapsModelOwner == null) return Collections.emptyList();
        IgnoreForMode ignoreForMode = ignoreCapsModelOwner.getRoot();
        if (ignoreForMode != null) {
            switch (capsModifier) {
                case SENTENCE -> {
                    return ignoreForMode.getSentenceList();
                }
                case TITLE -> {
                    return ignoreForMode.getTitleList();
                }
                case UPPER -> {
                    return ignoreForMode.getUpperList();
                }
                case LOWER -> {
                    return ignoreForMode.getLowerList();
                }
            }
        }
        return Collections.emptyList();
    }

    @NotNull
    public static String capitalizeByModifier(@NotNull String str, @NotNull CapsModifier capsModifier, @NotNull ULocale locale, @NotNull List<String> ignoreList) {
        switch (capsModifier) {
            case SENTENCE -> {
                return applyIgnoreList(toSentenceCase(str, locale), capsModifier, ignoreList);
            }
            case TITLE -> {
                return applyIgnoreList(toTitleCase(locale, str), capsModifier, ignoreList);
            }
            case UPPER -> {
                return applyIgnoreList(UCharacter.toUpperCase(locale, str), capsModifier, ignoreList);
            }
            case LOWER -> {
                return applyIgnoreList(UCharacter.toLowerCase(locale, str), capsModifier, ignoreList);
            }
        }
        // Only ASWRITTEN reaches this point, and it returns the input without applying ignoreList.
        return str;
    }

}
