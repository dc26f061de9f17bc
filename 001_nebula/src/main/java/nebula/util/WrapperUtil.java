/*
 * Adapts lambdas that may throw checked exceptions into the Consumer, BiConsumer and Function
 * interfaces of java.util.function, so they can be passed where those interfaces are required.
 * Each wrapper rethrows ProcessCanceledException unchanged and wraps any other Throwable,
 * including Errors and other unchecked exceptions, in a RuntimeException.
 */
package nebula.util;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.util.ThrowableConsumer;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class WrapperUtil {
    public static <T> Consumer<T> wrapperThrowerConsumer(
            @NotNull ThrowableConsumer<T, Throwable> throwingConsumer) {
        return item -> {
            try {
                throwingConsumer.consume(item);
            } catch (ProcessCanceledException e) {
                throw e;
            } catch (Throwable ex) {
                RuntimeException runtimeException = new RuntimeException(ex);
                // Copying the cause's stack trace makes the wrapper report the frames where the
                // failure arose, rather than those of this lambda.
                runtimeException.setStackTrace(ex.getStackTrace());
                throw runtimeException;
            }
        };
    }

    public static <A, B> BiConsumer<A, B> wrapperThrowerBiConsumer(
            @NotNull ThrowableBiConsumer<A, B, Throwable> throwingConsumer) {
        return (a, b) -> {
            try {
                throwingConsumer.consume(a, b);
            } catch (ProcessCanceledException e) {
                throw e;
            } catch (Throwable ex) {
                RuntimeException runtimeException = new RuntimeException(ex);
                runtimeException.setStackTrace(ex.getStackTrace());
                throw runtimeException;
            }
        };
    }

    public static <S, R> Function<S, R> wrapperThrowerFunction(
            @NotNull ThrowableNotNullFunction<S, R, Throwable> throwingFunction) {
        return item -> {
            try {
                // The function's result passes through unchanged; the exception policy matches the
                // consumer wrappers.
                return throwingFunction.fun(item);
            } catch (ProcessCanceledException e) {
                throw e;
            } catch (Throwable ex) {
                RuntimeException runtimeException = new RuntimeException(ex);
                runtimeException.setStackTrace(ex.getStackTrace());
                throw runtimeException;
            }
        };
    }

    /**
     * Two-argument counterpart of ThrowableConsumer, taken by wrapperThrowerBiConsumer; T lets
     * implementations declare a checked exception on consume.
     */
    public interface ThrowableBiConsumer<A, B, T extends Throwable> {
        void consume(A a, B b) throws T;
    }

    /**
     * Three-argument form of the same shape, declaring T on consume.
     */
    public interface ThrowableTriConsumer<A, B, C, T extends Throwable> {
        void consume(A a, B b, C c) throws T;
    }
}
