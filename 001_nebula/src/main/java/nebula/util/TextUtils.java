/*
 * Provides string helpers for turning file names into readable sentences, collapsing whitespace,
 * escaping text for regex replacement, converting "line,column" strings to LineColumn values and
 * back, and cutting text at word boundaries. ReplaceAll is a small fluent wrapper: in() fixes the
 * text, what() and with() set a pattern and a replacement, and each perform() applies them to the
 * current text, so steps chain as normalize shows. Compiled patterns are kept in one static map
 * shared by all ReplaceAll instances.
 */
package nebula.util;

import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.FileNameUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextUtils {

    /**
     * Fallback value of stringToLineColumn; lineColumnToDisplayString shows it as 1:1.
     */
    public static final LineColumn ZERO = LineColumn.of(0, 0);

    /**
     * Group 1 is everything before the last whitespace character. For example, "hello wor" gives
     * "hello", while "hello world " gives "hello world" because the part after the final space is
     * empty. DOTALL lets the kept prefix span line breaks.
     */
    public static final Pattern REMOVE_LAST_WORD = Pattern.compile("(.*)\\s[^\\s]*$", Pattern.DOTALL);

    /**
     * MessageFormat pattern filled with one-based line and column, giving for example 4:8.
     */
    public static final String LINE_COLUMN = "{0}:{1}";


    /**
     * Map.ofEntries has no fixed iteration order, so getReplacementString sorts these entries
     * before use.
     */
    private static final Map<String, String> SAFE_CHARACTERS_FOR_REPLACE_ALL = Map.ofEntries(
            Map.entry("\\", "\\\\"),
            Map.entry("$", "\\$")
    );

    @NotNull
    @NonNls
    public static String filenameToSentence(@Nullable String filename, @NotNull Set<String> blackList) {
        if (StringUtil.isEmptyOrSpaces(filename))
            return "";
        // Strips the directory part and the extension before any word splitting.
        filename = FileNameUtils.getBaseName(filename);
        // Turns punctuation into spaces, then splits camel-case and acronym boundaries. For
        // example, docs/myHTTPServer_setup.md gives myHTTPServer_setup, then my HTTP Server setup,
        // and finally My http server setup. Blacklist entries are compared before lowercasing, so
        // they must match the original case.
        return StringUtil.capitalize(Arrays.stream(filename.replaceAll("[^a-zA-Z0-9\\s]", " ").replaceAll(
                        "\\s{2,}|(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ").split(" "))
                .filter(item -> !blackList.contains(item))
                .collect(Collectors.joining(" "))
                .toLowerCase()
                .strip());
    }

    @Nullable
    public static String normalize(@Nullable String src) {
        // Trims, turns each CR and LF into a space, then collapses any run of two or more
        // whitespace characters: " a\r\n  b " becomes "a    b" and then "a b".
        return src == null ? null : ReplaceAll.in(StringUtil.trim(src)).what("[\r\n]").with(" ").perform().what("\\s{2,}").with(" ").perform().toString();
    }


    /**
     * Escapes text so that a regex replacement, such as the one ReplaceAll.with takes, inserts it
     * literally.
     */
    public static String getReplacementString(@NotNull String string) {
        String result = string;
        // Descending key order doubles backslashes before escaping dollar signs, so the backslash
        // put in front of each $ is not doubled again. For example, a$\ becomes a$\\ and then
        // a\$\\.
        for (Map.Entry<String, String> entry : new TreeMap<>(SAFE_CHARACTERS_FOR_REPLACE_ALL).descendingMap().entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @NotNull
    public static LineColumn stringToLineColumn(@Nullable String lineAndColumn) {
        return Optional.ofNullable(lineAndColumn).map(s -> {
            String[] split = s.split(",");
            if (split.length != 2)
                return null;
            int l = Utils.intValueOf(split[0], -1, true);
            int c = Utils.intValueOf(split[1], -1, true);
            return l != -1 && c != -1 ? LineColumn.of(l, c) : null;
        }).orElse(ZERO);
    }


    @NotNull
    public static String lineColumnToDisplayString(@NotNull LineColumn lineColumn) {
        return MessageFormat.format(LINE_COLUMN, String.valueOf(lineColumn.line + 1), String.valueOf(lineColumn.column + 1));
    }

    @Nullable
    @Contract("null, _ -> null; !null, _ -> !null")
    public static String substringPreserveWords(@Nullable String s, int cutBefore) {
        if (s == null)
            return null;
        // Throws StringIndexOutOfBoundsException when cutBefore is negative or beyond the length.
        String rawSubstring = s.substring(0, cutBefore);
        Matcher matcher = REMOVE_LAST_WORD.matcher(rawSubstring);
        // Drops the word the cut lands in, and also the last whole word when the cut falls right
        // after it. For "the quick brown", a cut at 12 gives "the quick" and a cut at 9 gives
        // "the". Text without whitespace is returned as cut.
        return matcher.find() ? matcher.group(1) : rawSubstring;
    }

    public static class ReplaceAll {

        /**
         * Keyed by the pattern text; because it is static and concurrent, chains on any thread
         * reuse one compiled Pattern per text.
         */
        private static final Map<String, Pattern> PATTERN_CACHE = new ConcurrentHashMap<>();

        /**
         * The current text; each perform replaces it with the rewritten result, which toString
         * returns.
         */
        private String where;

        private String replacement;

        private String sought;

        private ReplaceAll(@NotNull String where) {
            this.where = where;
        }

        public static ReplaceAll in(@NotNull String where) {
            return new ReplaceAll(where);
        }

        @NonNls
        public ReplaceAll what(@NotNull @Language("RegExp") String sought) {
            this.sought = sought;
            return this;
        }

        public ReplaceAll with(@NotNull String replacement) {
            this.replacement = replacement;
            return this;
        }

        /**
         * Both what and with must have been called first: a null sought fails in the
         * ConcurrentHashMap lookup and a null replacement fails in replaceAll. The replacement
         * treats $ and backslash specially (see getReplacementString). Pattern and replacement
         * stay set, so another perform applies them again to the new text.
         */
        public ReplaceAll perform() {
            where = PATTERN_CACHE.computeIfAbsent(sought, s -> Pattern.compile(sought)).matcher(where).replaceAll(replacement);
            return this;
        }

        @Override
        public String toString() {
            return where;
        }
    }
}
