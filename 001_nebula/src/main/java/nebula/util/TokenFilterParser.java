/*
 * parse strips the surrounding whitespace, removes one leading Utils.NEGATION marker and hands the
 * rest to Utils.splitToNameSet. The result pairs the negation flag with that name set.
 */
package nebula.util;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

/** Parses filter text such as "a,b" or "!a,b" (a leading '!' negates the whole list). */
public final class TokenFilterParser {
    private TokenFilterParser() {
    }

    @NotNull
    public static ParseResult parse(@NotNull String src) {
        String text = src.strip();
        // Checked after strip, so whitespace before the marker does not hide it.
        boolean negated = text.startsWith(Utils.NEGATION);
        // Only one character is cut for the marker; the rest of the text goes to splitToNameSet
        // unchanged.
        return new ParseResult(negated, Utils.splitToNameSet(negated ? text.substring(1) : text, null));
    }

    public static final class ParseResult {
        private final boolean negated;
        private final Set<String> tokenNames;

        /**
         * Package-private, so only code in this package, such as parse, can make a result.
         */
        ParseResult(boolean negated, @NotNull Set<String> tokenNames) {
            this.negated = negated;
            this.tokenNames = tokenNames;
        }

        public boolean isNegated() {
            return negated;
        }

        @NotNull
        public Set<String> getTokenNames() {
            return tokenNames;
        }
    }
}
