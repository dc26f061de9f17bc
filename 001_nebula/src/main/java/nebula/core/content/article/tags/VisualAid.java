package nebula.core.content.article.tags;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelTagElement;
import nebula.core.problems.MayBeProblem;
import nebula.core.problems.MayBeProblemKt;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tag element showing visual media, for example a video.
 * Its sources and sizes are set as properties of the element.
 */
public interface VisualAid {

    @NonNls String PREVIEW_SRC = "preview-src";
    @NonNls String ALT = "alt";
    @NonNls String BORDER_EFFECT = "border-effect";
    @NonNls String THEME = "theme";
    @NonNls String DARK = "dark";
    @NonNls String LIGHT = "light";
    @NonNls String WIDTH = "width";
    @NonNls String HEIGHT = "height";

    /**
     * Returns null for a null src. Any resolution error is saved on the element. Implementors must
     * be ModelTagElement, or the cast throws.
     */
    @Contract("null, _ -> null")
    @Deprecated
    default @Nullable MayBeProblem<ImageSource> performSearchAndSaveError(@Nullable String src, @NotNull ProblemId errorId) {
        if (src == null) return null;

        ModelTagElement impl = (ModelTagElement) this;

        MayBeProblem<ImageSource> result = ImageSourcesKt.resolveImageSource(impl, src, errorId);
        MayBeProblemKt.saveErrorInHost(result, impl);
        return result;
    }

    /**
     * Returns null without a source or when this is not a ModelTagElement. A source with no file
     * passes unchecked. A file rejected by check yields problemId, citing referenceText.
     */
    @Contract("null, _, _, _ -> null")
    default @Nullable MayBeProblem<ImageSource> withFileCheck(
            @Nullable MayBeProblem<ImageSource> maybeSource,
            ProblemId problemId,
            @Nullable String referenceText,
            Predicate<@NotNull VirtualFile> check
    ) {
        if (maybeSource == null || !(this instanceof ModelTagElement tagElement))
            return null;

        return maybeSource.applyCheck(candidate -> {
            ImageSource source = (ImageSource) candidate;

            @Nullable VirtualFile file = source.getNullableFile();

            if (file == null)
                return null;

            if (check.test(file))
                return null;

            return RuntimeProblem.fromTemplate(problemId, tagElement, referenceText);
        });
    }

    /**
     * Raises VIS015 when the resolved file is not an image.
     */
    @Contract("null, _ -> null")
    default @Nullable MayBeProblem<ImageSource> withImageFormatCheck(@Nullable MayBeProblem<ImageSource> maybeSource, @Nullable String referenceText) {
        return withFileCheck(maybeSource, ProblemId.VisualAid.VIS015, referenceText, ImageSourcesKt::isImageFile);
    }


    /**
     * Gets width from  'width' property
     * @return Integer number, in case of not empty and valid integer value or null otherwise
     */
    default @Nullable Integer parseWidthOverride() {
        return parseIntegerProperty(WIDTH);
    }

    /**
     * Gets height from 'height' property
     * @return Integer number, in case of not empty and valid integer value or null otherwise
     */
    default @Nullable Integer parseHeightOverride() {
        return parseIntegerProperty(HEIGHT);
    }

    /**
     * Parses an integer property of this element
     * @param name property name
     * @return Integer number, in case of not empty and valid integer value or null otherwise
     */
    default @Nullable Integer parseIntegerProperty(@NotNull String name) {
        // The cast requires the implementor to be a ModelTagElement.
        ModelTagElement impl = (ModelTagElement) this;

        String value = impl.getProperty(name);
        if (value == null) {
            return null;
        }
        if (value.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 640 " gives 640. Values such as "640px", "12.5"
            // or ones beyond int range throw here and give null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
