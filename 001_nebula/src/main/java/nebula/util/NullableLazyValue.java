/*
 * Computes a possibly null Supplier result on the first getValue call and caches it until reset().
 * The private constructor leaves create() as the only shown way to build one.
 */
package nebula.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NullableLazyValue<T> {
    private boolean computed;
    private T value;

    private NullableLazyValue() {
    }

    public void reset() {
        computed = false;
        value = null;
    }

    @NotNull
    public static <U> NullableLazyValue<U> create(@NotNull Supplier<U> supplier) {
        return new NullableLazyValue<>() {
            @Override
            protected @Nullable U compute() {
                return supplier.get();
            }
        };
    }

    @Nullable
    protected abstract T compute();

    @Nullable
    public T getValue() {
        // The flag is checked rather than the value, so a null result is cached too, and compute
        // is not run again until reset().
        if (!computed) {
            value = compute();
            computed = true;
        }
        return value;
    }

}
