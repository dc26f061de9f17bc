package nebula.util.startup;

import java.util.concurrent.CompletableFuture;

import nebula.core.config.product.ProductProfile;

import org.jetbrains.annotations.NotNull;

/**
 * Handles compilation of a product to a target format.
 */
public abstract class ProductCompilerBase {
    @NotNull
    protected final StarterStopper invokedBy;

    @NotNull
    protected final ProductProfile product;

    /**
     * Fixed at construction; defaults to false when the two-argument constructor is used.
     */
    protected final boolean isForPreview;

    /**
     * Same as passing isForPreview = false.
     */
    public ProductCompilerBase(@NotNull final StarterStopper invokedBy, @NotNull final ProductProfile product) {
        this(invokedBy, product, false);
    }

    public ProductCompilerBase(@NotNull final StarterStopper invokedBy, @NotNull final ProductProfile product, final boolean isForPreview) {
        this.invokedBy = invokedBy;
        this.product = product;
        this.isForPreview = isForPreview;
    }

    /**
     * Final so subclasses cannot return a different starter than the one held in invokedBy.
     */
    @NotNull
    public final StarterStopper getInvocator() {
        return this.invokedBy;
    }

    /** Compiles the product; returns a future so the caller is not blocked. */
    public abstract CompletableFuture<Boolean> compile(@NotNull final String formatId) throws Throwable;
}
