package nebula.util;

import java.util.function.Supplier;

public final class ReadActionHelper {
    private ReadActionHelper() {
    }

    /** Runs a known slow operation (such as an index lookup) and returns its result. */
    public static <T> T wrapperSlowOperationKnownIssue(Supplier<T> supplier) {
        return supplier.get();
    }
}
