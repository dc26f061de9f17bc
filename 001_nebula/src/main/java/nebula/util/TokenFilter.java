/*
 * Models a set of tokens: either the listed tokens or, when exclusive, every token except those
 * listed. The token "all" stands for every token and "empty" is a token of its own. Filters are
 * built by parsing a string with TokenFilterParser. The set operations (intersects, extendWith as
 * union, intersectWith, getExceedingArea as difference, and inverted) work from the listed tokens
 * and the negation flags, often through De Morgan's rules, and return new filters built from
 * joined token strings. No method here changes its receiver or its argument; copy, inverted and
 * extend rebuild from the stored source string.
 */
package nebula.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TokenFilter {
    @NonNls
    private static final Logger LOG = Logger.getInstance(TokenFilter.class);

    public static final TokenFilter PRIMARY_PLATFORM_FILTER = new TokenFilter("primary");

    @NonNls
    public static final String ALL_TOKEN = "all";
    /**
     * Set operations hand out copy() of these shared constants rather than the instances
     * themselves.
     */
    public static final TokenFilter ALL_FILTER = new TokenFilter(ALL_TOKEN);
    /**
     * Negated all, which isNothing reports; it matches no token.
     */
    public static final TokenFilter NONE_FILTER = new TokenFilter(Utils.NEGATION + ALL_TOKEN);

    @NonNls
    public static final String EMPTY_TOKEN = "empty";
    public static final TokenFilter EMPTY_FILTER = new TokenFilter(EMPTY_TOKEN);
    public static final Comparator<String> SORTING_COMPARATOR = String.CASE_INSENSITIVE_ORDER;

    /**
     * True when the parsed source was negated; the filter then stands for every token not in
     * tokens.
     */
    private final boolean exclusive;

    /**
     * Parsed token names, possibly including all or empty; isAll also treats an empty set as all.
     */
    private final Set<String> tokens = new HashSet<>();
    /**
     * This is the token set without "empty". It is filled in the constructor and kept in step
     * with tokens by extend.
     */
    private final Set<String> nonEmptyTokens = new HashSet<>();

    /**
     * Source text, kept so that copy, inverted and extend can reparse it. It is not part of
     * equals.
     */
    private final String original;

    private TokenFilter(@Nullable String src) {
        original = src;
        // A null or blank source means all, not exclusive; nonEmptyTokens then stays empty.
        if (StringUtil.isEmptyOrSpaces(src)) {
            tokens.add(ALL_TOKEN);
            exclusive = false;
        } else {
            TokenFilterParser.ParseResult parseResult = TokenFilterParser.parse(src);
            exclusive = parseResult.isNegated();
            tokens.addAll(parseResult.getTokenNames());
            tokens.forEach(s -> {
                if (!EMPTY_TOKEN.equals(s))
                    nonEmptyTokens.add(s);
            });
        }
    }

    @NotNull
    public static <T> TokenFilter from(@Nullable T what, @NotNull TokenFilter defaultFilter, @NotNull Function<T, String> extractor) {
        // A null object or a blank extracted string yields defaultFilter itself, not a copy;
        // anything else is parsed afresh.
        if (what == null)
            return defaultFilter;
        String filter = extractor.fun(what);
        return StringUtil.isEmptyOrSpaces(filter) ? defaultFilter : new TokenFilter(filter);
    }

    @NotNull
    public static <T> TokenFilter from(@Nullable T what, @NotNull TokenFilter defaultFilter) {
        return from(what, defaultFilter, Object::toString);
    }

    @NotNull
    public static <T> TokenFilter from(@Nullable T what) {
        // Uses a fresh copy of ALL_FILTER as the default so callers get their own instance.
        return from(what, ALL_FILTER.copy(), Object::toString);
    }

    private static boolean isWiderThan(@NotNull Set<String> set, @NotNull Set<String> other) {
        Set<String> testSet = new HashSet<>(set);
        testSet.removeAll(other);
        return !testSet.isEmpty();
    }

    public int size() {
        return tokens.size();
    }

    /**
     * Reports whether the two filters share any token, treating a null argument as the empty case.
     * The checks run in order: nothing never overlaps, all always does, and an empty-only filter
     * overlaps only filters that include empty. Two exclusive filters always overlap, since each
     * leaves out only the tokens it lists.
     */
    public boolean intersects(@Nullable TokenFilter testFilter) {
        if (isNothing())
            return false;
        if (testFilter == null)
            return includesEmpty();
        if (testFilter.isNothing())
            return false;
        if (isAll() || testFilter.isAll())
            return true;
        if (isEmpty()) {
            return testFilter.isEmpty() || testFilter.includesEmpty();
        } else if (testFilter.isEmpty())
            return includesEmpty();
        if (isExclusive() && testFilter.isExclusive())
            return true;
        boolean haveCommonTokens = !Collections.disjoint(tokens, testFilter.tokens);
        // With one side exclusive, the comparison uses nonEmptyTokens. Equal sets mean A against
        // not-A, which share nothing. If the inclusive side's tokens all lie inside the exclusive
        // side's list, nothing is left; otherwise some token is shared. For example, inclusive
        // {a,b} against exclusive {a} has intersection {a}, equal to the exclusive list, so the
        // result is true (b is shared).
        if (isExclusive() || testFilter.isExclusive()) {
            if (nonEmptyTokens.equals(testFilter.nonEmptyTokens))
                return false;
            ImmutableSet<String> intersection = Sets.intersection(nonEmptyTokens, testFilter.nonEmptyTokens).immutableCopy();
            if (intersection.equals(nonEmptyTokens))
                return isExclusive();
            if (intersection.equals(testFilter.nonEmptyTokens))
                return testFilter.isExclusive();
            return true;
        }
        // Both inclusive: the filters overlap exactly when they list a common token.
        return haveCommonTokens;
    }

    @Override
    public String toString() {
        // Token order follows the HashSet and may vary; toStringSorted gives a stable order.
        return (exclusive ? Utils.NEGATION : "") + (isEmpty() ? EMPTY_TOKEN : String.join(Utils.LIST_SEPARATOR_DEFAULT, tokens));
    }

    public boolean isEmpty() {
        // Only the token set is checked, so a negated empty-only filter counts as well.
        return tokens.contains(EMPTY_TOKEN) && tokens.size() == 1;
    }

    public boolean isAll() {
        return tokens.contains(ALL_TOKEN) || tokens.isEmpty();
    }

    public boolean isNothing() {
        return isAll() && exclusive;
    }

    public boolean includesEmpty() {
        // The && binds before ||: an inclusive filter includes empty by listing it, an exclusive
        // one by not listing it.
        return !isExclusive() && tokens.contains(EMPTY_TOKEN) || isExclusive() && !tokens.contains(EMPTY_TOKEN);
    }

    public boolean isExclusive() {
        return exclusive;
    }

    private boolean nonMatchingNegation(@NotNull TokenFilter testFilter) {
        return Boolean.compare(testFilter.exclusive, exclusive) != 0;

    }

    @NotNull
    public String toStringSorted() {
        String sorted = tokens.stream()
                .sorted(SORTING_COMPARATOR)
                .collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT));
        return isExclusive() ? Utils.NEGATION + sorted : sorted;
    }

    @NotNull
    public String toStringNeutral() {
        return String.join(Utils.LIST_SEPARATOR_DEFAULT, tokens);
    }

    /**
     * All and nothing swap. Otherwise the negation is flipped by reparsing original with the
     * negation mark added, or with its first character dropped. The tokens are then replaced by
     * the superFilter tokens this filter doesn't list, so inclusive {a} with superFilter {a,b,c}
     * gives exclusive {b,c}.
     */
    @NotNull
    public TokenFilter invertedPreserving(@NotNull TokenFilter superFilter) {
        if (isAll())
            return NONE_FILTER.copy();
        if (isNothing())
            return ALL_FILTER.copy();
        TokenFilter result;
        if (!isExclusive()) {
            result = new TokenFilter(Utils.NEGATION + original);
        } else
            result = new TokenFilter(original.substring(1));
        Set<String> testSet = new HashSet<>(tokens);
        result.tokens.clear();
        superFilter.tokens.forEach(f -> {
            if (!testSet.contains(f))
                result.tokens.add(f);
        });
        return result;
    }

    @NotNull
    public TokenFilter inverted() {
        if (isAll())
            return NONE_FILTER.copy();
        if (isNothing())
            return ALL_FILTER.copy();
        TokenFilter result;
        if (!isExclusive()) {
            result = new TokenFilter(Utils.NEGATION + original);
        } else
            result = new TokenFilter(original.substring(1));
        return result;
    }

    private boolean matchingNegation(@NotNull TokenFilter testFilter) {
        return !nonMatchingNegation(testFilter);
    }

    @NotNull
    public Set<TokenFilter> split() {
        return tokens.stream()
                .map(token -> new TokenFilter(isExclusive() ? Utils.NEGATION + token : token))
                .collect(Collectors.toSet());
    }

    @NotNull
    public TokenFilter extend(@NotNull TokenFilter otherFilter) {
        TokenFilter result = new TokenFilter(this.original);
        if (matchingNegation(otherFilter)) {
            if (isExclusive()) {
                if (!intersects(otherFilter)) {
                    result.tokens.removeAll(otherFilter.tokens);
                    result.nonEmptyTokens.removeAll(otherFilter.tokens);
                }
            } else {
                result.tokens.addAll(otherFilter.tokens);
                result.nonEmptyTokens.addAll(otherFilter.nonEmptyTokens);
            }
        }
        return result;
    }

    @NotNull
    public final TokenFilter copy() {
        return new TokenFilter(this.original);
    }

    @NotNull
    public TokenFilter extendWith(@NotNull TokenFilter otherFilter) {
        if (this.equals(otherFilter)) {
            return copy();
        }
        if (isEmpty() && otherFilter.isEmpty())
            return copy();
        if (isNothing())
            return otherFilter.copy();
        // Union with nothing is the other side: the swapped call lands in the branch above and
        // copies this filter.
        if (otherFilter.isNothing())
            return otherFilter.extendWith(this);
        if (isAll() || otherFilter.isAll()) {
            return ALL_FILTER.copy();
        }
        // Both inclusive: list every token from either side.
        if (matchingNegation(otherFilter) && !isExclusive()) {
            Set<String> resultTokens = new HashSet<>(tokens);
            resultTokens.addAll(otherFilter.tokens);
            return new TokenFilter(StringUtil.join(resultTokens, Utils.LIST_SEPARATOR_DEFAULT));
        }
        // Both exclusive: if the excluded lists are disjoint, every token is kept by one side.
        // Otherwise De Morgan gives not(A ∩ B), so exclusive {a,b} with exclusive {b,c} gives
        // exclusive {b}.
        if (matchingNegation(otherFilter) && isExclusive()) {
            if (Collections.disjoint(tokens, otherFilter.tokens)) {
                return ALL_FILTER.copy();
            }
            return this.inverted().intersectWith(otherFilter.inverted()).inverted();
        }
        // From here on the negations differ, and A together with not-A covers everything.
        if (tokens.equals(otherFilter.tokens)) {
            return ALL_FILTER.copy();
        }
        // Disjoint lists put the inclusive set inside the exclusive one, so the exclusive filter
        // is the union.
        if (Collections.disjoint(tokens, otherFilter.tokens)) {
            if (isExclusive())
                return copy();
            return otherFilter.copy();
        }
        ImmutableSet<String> intersection = Sets.intersection(tokens, otherFilter.tokens).immutableCopy();
        // If the inclusive side lists every token the exclusive side excludes, the union is
        // everything; otherwise fall back to De Morgan.
        if (intersection.equals(tokens) && isExclusive() || (intersection.equals(otherFilter.tokens) && otherFilter.isExclusive()))
            return ALL_FILTER.copy();
        return this.inverted().intersectWith(otherFilter.inverted()).inverted();
    }

    @NotNull
    public TokenFilter intersectWith(@NotNull TokenFilter otherFilter) {
        if(!this.intersects(otherFilter))
            return NONE_FILTER.copy();
        if (this.equals(otherFilter)) {
            return copy();
        }
        if (isAll())
            return otherFilter.copy();
        // The swapped call hits the isAll branch above and copies this filter.
        if (otherFilter.isAll())
            return otherFilter.intersectWith(this);
        // Both exclusive: not-A and not-B is not(A ∪ B).
        if (matchingNegation(otherFilter) && otherFilter.isExclusive()) {
            Set<String> resultTokens = new HashSet<>(tokens);
            resultTokens.addAll(otherFilter.tokens);
            return new TokenFilter(Utils.NEGATION + StringUtil.join(resultTokens, Utils.LIST_SEPARATOR_DEFAULT));
        }
        // Both inclusive: keep the common tokens.
        if (matchingNegation(otherFilter) && !isExclusive()) {
            return new TokenFilter(tokens.stream().filter(otherFilter.tokens::contains).collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
        }
        // Inclusive this against exclusive other: keep this filter's tokens that the other doesn't
        // exclude, so {a,b} with exclusive {b} gives {a}.
        if (!isExclusive()) {
            return new TokenFilter(tokens.stream().filter(o -> !otherFilter.tokens.contains(o)).collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
        }
        // Exclusive this with inclusive other: swap so the branch above handles it.
        if (!otherFilter.isExclusive()) {
            return otherFilter.intersectWith(this);
        }
        return NONE_FILTER.copy();
    }


    @Nullable
    public TokenFilter getExceedingArea(@NotNull TokenFilter childFilter) {
        if (isNothing())
            return childFilter.copy();
        if (isAll() || childFilter.isNothing() || this.equals(childFilter)) {
            return null;
        }
        // Everything minus this filter is this filter's complement.
        if (childFilter.isAll()) {
            return this.inverted();
        }
        // Same tokens with opposite negation are disjoint, so all of the child exceeds.
        if (tokens.equals(childFilter.tokens) && nonMatchingNegation(childFilter)) {
            return childFilter.copy();
        }
        // Disjoint lists: if both are exclusive, the result is the tokens this filter excludes; if
        // both are inclusive, the whole child. An inclusive child under an exclusive parent gives
        // nothing, and an exclusive child under an inclusive parent gives everything outside both
        // lists.
        if (Collections.disjoint(tokens, childFilter.tokens)) {
            if (matchingNegation(childFilter)) {
                if (isExclusive())
                    return this.inverted();
                return childFilter.copy();
            }
            if (isExclusive())
                return null;
            Set<String> resultTokens = new HashSet<>(tokens);
            resultTokens.addAll(childFilter.tokens);

            return new TokenFilter(Utils.NEGATION + StringUtil.join(resultTokens, Utils.LIST_SEPARATOR_DEFAULT));
        }
        ImmutableSet<String> matchingTokens = Sets.intersection(tokens, childFilter.tokens).immutableCopy();
        // This filter's tokens are a subset of the child's.
        if (matchingTokens.equals(tokens)) {
            if (matchingNegation(childFilter)) {
                if (isExclusive())
                    return null;
                return new TokenFilter(childFilter.tokens.stream()
                        .filter(s -> !tokens.contains(s))
                        .collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
            }
            if (childFilter.isExclusive())
                return new TokenFilter(childFilter.original);
            return this.inverted();
        }
        // The child's tokens are a subset of this filter's.
        if (matchingTokens.equals(childFilter.tokens)) {
            if (matchingNegation(childFilter)) {
                if (isExclusive())
                    return new TokenFilter(tokens.stream()
                            .filter(s -> !childFilter.tokens.contains(s))
                            .collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
                return null;
            }
            if (isExclusive())
                return childFilter.copy();
            return this.inverted();
        }
        // Partial overlap: with the same negation the result is the one-sided difference of the
        // lists. Otherwise it is either the common tokens or everything outside both lists.
        if (matchingNegation(childFilter)) {
            if (isExclusive()) {
                return new TokenFilter(tokens.stream()
                        .filter(s -> !childFilter.tokens.contains(s))
                        .collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
            }
            return new TokenFilter(childFilter.tokens.stream()
                    .filter(s -> !tokens.contains(s))
                    .collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT)));
        }
        if (isExclusive()) {
            return new TokenFilter(StringUtil.join(matchingTokens, Utils.LIST_SEPARATOR_DEFAULT));
        }
        Set<String> resultTokens = new HashSet<>(tokens);
        resultTokens.addAll(childFilter.tokens);
        return new TokenFilter(Utils.NEGATION + StringUtil.join(resultTokens, Utils.LIST_SEPARATOR_DEFAULT));
    }


    /**
     * Ignores original, so different source strings that parse to the same sets and flag are
     * equal; hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TokenFilter that = (TokenFilter) o;
        return exclusive == that.exclusive && tokens.equals(that.tokens) && nonEmptyTokens.equals(that.nonEmptyTokens);
    }

    @Override
    public int hashCode() {
        return Objects.hash(exclusive, tokens, nonEmptyTokens);
    }
}
