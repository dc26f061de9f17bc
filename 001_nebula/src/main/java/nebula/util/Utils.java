/*
 * Holds shared string constants and static helpers. The helpers build lookup variants of topic and
 * aux ids, sanitize file and base names, parse integers leniently, encode and decode URLs in
 * UTF-8, split delimited name lists, and run code under an IntelliJ read action when called off
 * the dispatch thread. getTopicTargetsForMap passes each candidate id through
 * getAuxIdVariantsForMap, which relies on urlEncode. getFilenameForJumpRedirect builds on
 * getSafeBaseName.
 */
package nebula.util;

import com.intellij.notification.Notification;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ThrowableRunnable;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Utils {
    /** Name the BUILT-IN template variable holding the current topic itself. */
    public static final String CURRENT_TOPIC_VAR = "thisTopic";
    /** Name the BUILT-IN template variable holding the topic instance name. */
    public static final String CURRENT_INSTANCE_NAME_VAR = "instance";
    /** Name the BUILT-IN template variable holding the topic instance ID. */
    public static final String CURRENT_INSTANCE_ID_VAR = "currentId";
    /** Name the BUILT-IN template variable holding the lowercase topic instance name. */
    public static final String CURRENT_INSTANCE_NAME_LOWERCASE_VAR = "instance-lowercase";
    /** Name the BUILT-IN template variable holding the instance version. */
    public static final String CURRENT_INSTANCE_VERSION_VAR = "instance-version";
    /** Name the BUILT-IN template variable holding the instance status. */
    public static final String CURRENT_INSTANCE_STATUS_VAR = "instance-state";

    /**
     * Gives "<null>" for null, otherwise "@" plus the identity hash in hex, so the tag never
     * depends on the object's own toString or hashCode.
     */
    public static String $$(@Nullable Object object) {
        return object == null ? "<null>" : "@" + Integer.toHexString(System.identityHashCode(object));
    }

    /** The system specific line separator. */
    @NonNls
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static final char LIST_SEPARATOR_DEFAULT_CHAR = ',';
    /** By default, comma-separate lists. */
    @NonNls
    public static final String LIST_SEPARATOR_DEFAULT = String.valueOf(LIST_SEPARATOR_DEFAULT_CHAR);
    @NonNls
    public static final String LIST_SEPARATOR_SEMICOLON = ";";
    @NonNls
    public static final String DEFAULT_TOPIC_DOTTED_EXTENSION = ".topic";
    @NonNls
    public static final String MARKDOWN_TOPIC_EXTENSION = "md";
    @NonNls
    public static final String MARKDOWN_TOPIC_DOTTED_EXTENSION = "." + MARKDOWN_TOPIC_EXTENSION;

    @NonNls
    public static final String UNKNOWN = "?";
    public static final char NEGATION_CHAR = '!';
    @NonNls
    public static final String NEGATION = String.valueOf(NEGATION_CHAR);
    /** Just an empty string. */
    @NonNls
    public static final String EMPTY_STRING = "";
    /** Just the string "null". */
    @NonNls
    public static final String NULL_STRING = "null";
    @NonNls
    public static final String DEFAULT_OUTPUT_EXTENSION_DOTTED = ".html";
    @NonNls
    public static final String SPACE = " ";

    /** Just the string "this". */
    @NonNls
    public static final String THIS = "this";
    @NonNls
    public static final String DEFAULT_TREE_EXTENSION_DOTTED = ".tree";

    @NonNls
    public static final String UNDERSCORE = "_";
    @NonNls
    public static final String SHARP = "#";
    @NonNls
    public static final String QUOTE = "\"";
    @NonNls
    public static final String SLASH = "/";
    @NonNls
    public static final String BACK_SLASH = "\\";
    @NonNls
    public static final String XML_PATH_SEPARATOR = SLASH;
    /** XML declaration header. */
    @NonNls
    public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public static final byte[] EMPTY_BYTES = new byte[0];
    @NonNls
    public static final String DASH = "-";
    @NonNls
    public static final String DOT = ".";
    @NonNls
    public static final String APOS = "'";

    // Precompiled local regex helpers

    public static final Pattern DOUBLE_SPACE = Pattern.compile("\\s{2,}");
    public static final Pattern LINE_BREAKS = Pattern.compile("\\R+");
    @NonNls
    public static final String NA = "N/A";
    @NonNls
    public static final String JSON_EXTENSION_DOTTED = ".json";
    @NonNls
    public static final String TRUE = "true";
    @NonNls
    public static final String FALSE = "false";
    @NonNls
    public static final String STARTING_PAGE_PREFIX = "starting-page-";

    public static final StringReader EMPTY_STRING_READER = new StringReader("");
    /**
     * asMatchPredicate requires the whole string to match, so only a non-empty run of digits
     * passes; "", "-5" and "12a" all fail.
     */
    public static final Predicate<String> IS_NUMBER_PREDICATE = Pattern.compile("^\\d+$").asMatchPredicate();

    // Limitations for the exported logo:
    public static final double LOGO_MIN_HEIGHT_TO_WIDTH_RATIO = 0.24;
    public static final double LOGO_MAX_HEIGHT_TO_WIDTH_RATIO = 1.20;

    /**
     * Each matching character is replaced on its own, so a run of invalid characters becomes a run
     * of underscores.
     */
    private static final Pattern INVALID_FNAME_RX = Pattern.compile("[<>'%?*\"/\\s\\[\\]:;|=,]");
    @NonNls
    private static final String JUMP_REDIR_PREFIX = "jump-redirect-to-";

    @NotNull
    public static List<String> getTopicTargetsForMap(@NotNull String topicId) {
        // The list starts with the id exactly as given, and it is mutable so the stripped form can
        // be appended.
        List<String> result = new ArrayList<>(Collections.singleton(topicId));

        // At most one extension is stripped, and ".topic" is checked before ".md"; "intro.md"
        // gives the candidates "intro.md" and "intro". Because endsWith has already matched,
        // lastIndexOf finds the trailing extension.
        if (topicId.endsWith(DEFAULT_TOPIC_DOTTED_EXTENSION)) {
            result.add(topicId.substring(0, topicId.lastIndexOf(DEFAULT_TOPIC_DOTTED_EXTENSION)));
        } else if (topicId.endsWith(MARKDOWN_TOPIC_DOTTED_EXTENSION)) {
            result.add(topicId.substring(0, topicId.lastIndexOf(MARKDOWN_TOPIC_DOTTED_EXTENSION)));
        }

        // Every candidate expands into its set of encoded variants, and distinct drops duplicates
        // across sets. Order inside each set follows HashSet iteration and is not fixed.
        return result.stream()
                .flatMap(s -> getAuxIdVariantsForMap(s).stream())
                .distinct().collect(Collectors.toList());
    }

    @NotNull
    public static Set<String> getAuxIdVariantsForMap(@NotNull String auxId) {
        // urlEncode turns spaces into '+', so for "a b" the set starts as "a b" and "a+b". For an
        // id with nothing to encode, both entries are equal and collapse into one.
        Set<String> result = new HashSet<>(Arrays.asList(auxId, urlEncode(auxId)));

        if (auxId.contains(SPACE)) {
            // Encoded variant with spaces as %20 instead of '+'
            result.add(
                    TextUtils.ReplaceAll.in(urlEncode(auxId)).what("\\+").with("%20").perform().toString());
        }

        // Raw variant with spaces replaced by '+'
        if (auxId.contains(SPACE) && !(auxId.contains("<") || auxId.contains(">") || auxId.contains("&"))) {
            // Skipped when the id contains angle brackets or an ampersand. For "a b" it yields
            // "a+b", which urlEncode already added, so the set only grows when encoding also
            // changed other characters.
            result.add(TextUtils.ReplaceAll.in(auxId).what(" ").with("+").perform().toString());
        }

        return result;
    }

    @NotNull
    public static String getValidFileName(@Nullable String fileName) {
        // A null name maps to a single underscore rather than to an empty string.
        if (fileName == null)
        { return UNDERSCORE; }
        // After the substitution, leading underscores are removed and the lazy group trims
        // trailing ones. "a b?" becomes "a_b_" and then "a_b". An input made only of invalid
        // characters ends up empty, because the trailing pattern needs at least one character
        // left.
        return TextUtils.ReplaceAll.in(INVALID_FNAME_RX.matcher(fileName).replaceAll(UNDERSCORE))
                .what("^" + UNDERSCORE + "+").with(EMPTY_STRING).perform()
                .what("(.+?)" + UNDERSCORE + "+$").with("$1").perform()
                .toString();
    }

    /**
     * The prefix check is case-sensitive, so "HTTP:" does not count. Protocol-relative "//" links
     * do count.
     */
    public static boolean isExternalLink(@Nullable String s) {
        return s != null && (s.startsWith("http:") || s.startsWith("https:") || s.startsWith("mailto:")
                || s.startsWith("ftp:") || s.startsWith("//"));
    }

    /**
     * Returns null for null input or anything Integer.valueOf rejects, such as " 5", "5.0" or
     * values beyond the int range, and prints a fixed message to standard output.
     */
    @Nullable
    public static Integer intValueOf(@Nullable String st) {
        if (st == null) {
            return null;
        }

        try {
            return Integer.valueOf(st);
        } catch (Exception nfe) {
            System.out.println("Exception in Utils.intValueOf()");
            return null;
        }
    }

    /**
     * Same parsing as the boxed overload, but failures and null give defaultValue instead of null.
     */
    public static int intValueOf(@Nullable String st, int defaultValue) {
        if (st == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(st);
        } catch (Exception nfe) {
            System.out.println("Exception in Utils.intValueOf()");
            return defaultValue;
        }
    }

    /**
     * With silent set, the failure message is not printed; the result is the same as in the
     * two-argument form.
     */
    public static int intValueOf(
            @Nullable String st, int defaultValue, boolean silent) {
        if (st == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(st);
        } catch (Exception nfe) {
            if (!silent) {
                System.out.println("Exception in Utils.intValueOf()");
            }
            return defaultValue;
        }
    }

    @NotNull
    public static String urlDecode(@NotNull String s) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
        // percent sequence.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @NotNull
    public static String urlEncode(@NotNull String s) {
        // This is form encoding, so a space becomes '+' rather than "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
    
    @NotNull
    public static String unknownIfNull(@Nullable String value) {
        // String::toString returns the value itself, so only null maps to "?".
        return unknownIfNull(value, String::toString);
    }

    @NotNull
    public static <T> String unknownIfNull(
            @Nullable T src, @NotNull Function<T, String> extractor) {
        // Both a null source and a null result from the extractor give UNKNOWN.
        if (src == null) {
            return UNKNOWN;
        }
        String result = extractor.fun(src);

        return result == null ? UNKNOWN : result;
    }

    @Nullable
    public static String rejoinExcluding(
            @Nullable String src, @NotNull Predicate<String> excluder, @NotNull String delimiter) {
        if (src == null) {
            return null;
        }

        // The delimiter is used as a regex for split but inserted literally when joining. The
        // predicate keeps the parts it accepts. split drops trailing empty parts.
        return Arrays.stream(src.split(delimiter)).filter(excluder).collect(Collectors.joining(delimiter));
    }

    @Nullable
    public static String rejoinExcludingEmpty(@Nullable String src) {
        // For "/a//b/" the parts are "", "a", "", "b", and only non-blank ones are kept, giving
        // "a/b".
        return rejoinExcluding(src, s -> !StringUtil.isEmptyOrSpaces(s), SLASH);
    }

    public static void log(
            @NotNull Notification notification, @Nullable Project project, boolean important,
            boolean popupAnyway) {
        // Writes only the notification's content to standard output.
        System.out.println(notification.getContent());
    }

    @Nullable
    public static <T> T readActionIfNeeded(@NotNull Computable<T> computer) {
        Application application = ApplicationManager.getApplication();

        // On the dispatch thread the computation runs directly; on any other thread it goes
        // through runReadAction.
        return application.isDispatchThread() ? computer.compute() : application.runReadAction(computer);
    }

    public static void readActionIfNeeded(@NotNull Runnable runner) {
        Application application = ApplicationManager.getApplication();

        if (application.isDispatchThread()) {
            runner.run();
        } else {
            application.runReadAction(runner);
        }
    }

    @Nullable
    public static <T> T throwingReadActionIfNeeded(@NotNull ThrowableComputable<T, Throwable> runner) throws Throwable {
        Application application = ApplicationManager.getApplication();

        return application.isDispatchThread() ? runner.compute() : application.runReadAction(runner);
    }

    public static void throwingReadActionIfNeeded(@NotNull ThrowableRunnable<Throwable> runner)
            throws Throwable {
        Application application = ApplicationManager.getApplication();

        if (application.isDispatchThread()) {
            runner.run();
        } else {
            // The cast selects the runReadAction overload that takes a ThrowableComputable, so the
            // runnable's Throwable propagates to the caller; the null return only satisfies the
            // Void result.
            application.runReadAction((ThrowableComputable<Void, Throwable>) () -> {
                runner.run();
                return null;
            });
        }
    }

    @NotNull
    public static Set<String> splitToNameSet(@Nullable String src, @Nullable String useSeparator) {
        // Collecting into a HashSet drops duplicate names and loses their order.
        return splitToNameStream(src, useSeparator).collect(Collectors.toCollection(HashSet::new));
    }

    @NotNull
    public static Stream<String> splitToNameStream(@Nullable String src, @Nullable String useSeparator) {
        if (src == null) {
            return Stream.empty();
        }

        // An explicit separator wins. Otherwise a comma is used if present, else a semicolon, else
        // the empty string. For "a, b;c" with no separator, the comma is chosen and "b;c" stays
        // one name.
        String separator = (useSeparator == null) ?
                (src.contains(LIST_SEPARATOR_DEFAULT)) ? LIST_SEPARATOR_DEFAULT :
                        (src.contains(LIST_SEPARATOR_SEMICOLON)) ? LIST_SEPARATOR_SEMICOLON : EMPTY_STRING :
                useSeparator;

        // The separator goes inside a character class with a newline, so each of its characters
        // splits on its own and newlines always split. With an empty separator, only newlines
        // split.
        Pattern splitter = Pattern.compile("[" + separator + "\\n]");

        // Parts are stripped and blank ones dropped, so "a,,b\n" yields "a" and "b".
        return Arrays.stream(splitter.split(src)).map(String::strip)
                .filter(s -> !StringUtil.isEmptyOrSpaces(s));
    }

    @NotNull
    public static String getSafeBaseName(@NotNull String originalBaseName, @NotNull Locale locale) {
        // Lowercases with the given locale and replaces every character other than a letter, mark,
        // digit, '%' or '-' with a dash. It then collapses runs of dashes and trims them from both
        // ends, so "Hello World!" becomes "hello-world".
        return TextUtils.ReplaceAll.in(originalBaseName.toLowerCase(locale))
                .what("[^\\p{L}\\p{M}\\p{N}%\\-]").with(DASH).perform()
                .what("-{2,}").with(DASH).perform()
                .what("-+$").with(EMPTY_STRING).perform()
                .what("^-+").with(EMPTY_STRING).perform()
                .toString();
    }

    public static String getFilenameForJumpRedirect(
            @NotNull String inProduct, @NotNull String auxId, @NotNull Locale locale) {
        // The prefix and product go through the same sanitizing as the id; product "ij" with aux
        // id "Run Config" gives "jump-redirect-to-ij-run-config.html".
        return getSafeBaseName(JUMP_REDIR_PREFIX + inProduct + "-" + auxId, locale) + ".html";
    }

    public static String getAngled(@NotNull String name) {
        return "<" + name + ">";
    }

    @NotNull
    public static String jsonIdFromTopicId(@NotNull String topicId) {
        // getBaseName drops both the directory and the last extension, so "docs/intro.md" gives
        // "starting-page-intro.json".
        String baseName = FilenameUtils.getBaseName(topicId);
        return STARTING_PAGE_PREFIX + baseName + JSON_EXTENSION_DOTTED;
    }

    /**
     * Unlike isExternalLink, this treats null as external and does not accept "mailto:" or "ftp:".
     */
    @Contract("null -> true")
    public static boolean isExternalSource(String src) {
        return src == null || src.startsWith("http://") || src.startsWith("https://") || src.startsWith("//");
    }
}
