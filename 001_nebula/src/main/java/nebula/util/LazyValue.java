/*
 * Computes a non-null value on the first getValue call and caches it until reset() clears it. The
 * private constructor means instances come only from code inside this class, which here is
 * create().
 */
package nebula.util;

import com.intellij.openapi.util.NotNullComputable;

import org.jetbrains.annotations.NotNull;

public abstract class LazyValue<T> {
    private boolean computed;
    private T value;

    private LazyValue() {
    }

    public void reset() {
        computed = false;
        value = null;
    }

    @NotNull
    public static <U> LazyValue<U> create(@NotNull NotNullComputable<U> supplier) {
        return new LazyValue<>() {
            @Override
            protected @NotNull U compute() {
                return supplier.get();
            }
        };
    }

    @NotNull
    protected abstract T compute();

    @NotNull
    public T getValue() {
        // The computed flag marks the cached state, not a null check on value.
        if (!computed) {
            value = compute();
            computed = true;
        }
        return value;
    }

}
