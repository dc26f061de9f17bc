/*
 * Reads image width and height for IntelliJ files. It prefers the image info index and falls back
 * to parsing the file's bytes when the project is in dumb mode or the index has no entry. Every
 * path ends in an ImageDimensions value, and the shared INVALID_IMAGE_DIMENSIONS (-1x-1) stands
 * for null, unreadable or non-image input. Runtime ControlFlowExceptions are rethrown rather than
 * absorbed. ImageDimensions can also scale one side while keeping the aspect ratio, and it decides
 * whether an image is small enough to be an icon.
 */
package nebula.util;

import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.text.MessageFormat;

import javax.imageio.ImageIO;

import nebula.core.content.article.tags.ImageSourcesKt;
import nebula.core.project.HelpSolution;

import org.intellij.images.index.ImageInfoIndex;
import org.intellij.images.util.ImageInfo;
import org.intellij.images.util.ImageInfoReader;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageUtils {

    @NonNls
    private static final Logger LOG = Logger.getInstance(ImageUtils.class);

    /**
     * Returns true only when the file has an extension, such as "png", for which Java ImageIO has
     * a reader registered. A file with no extension gives false.
     */
    public static boolean hasImageIoReaders(@Nullable VirtualFile image) {
        if (image == null) return false;

        String extension = image.getExtension();
        return extension != null && ImageIO.getImageReadersBySuffix(extension).hasNext();
    }

    /**
     * Invalid dimensions fail canBeIcon, so unreadable images never count as icons.
     */
    public static boolean canBeIcon(@Nullable VirtualFile image, @NotNull HelpSolution solution) {
        if (image == null) return false;
        ImageDimensions dimensions = getDimensions(image, solution);
        return dimensions.canBeIcon();
    }

    /**
     * Returns the image dimensions read directly from the file content, without the index.
     *
     * @param image the image virtual file
     * @return a new ImageDimensions
     */
    @NotNull
    public static ImageDimensions getDimensionsNoIndex(@NotNull VirtualFile image) {
        try {
            // Files not recognised as images skip reading and fall through to
            // INVALID_IMAGE_DIMENSIONS.
            if (ImageSourcesKt.isImageFile(image)) {
                final byte[] content = image.contentsToByteArray();
                final ImageInfoReader.Info info = ImageInfoReader.getInfo(content);
                // A null info means the reader could not parse the content, and it maps to invalid
                // dimensions.
                return info == null ? ImageDimensions.INVALID_IMAGE_DIMENSIONS : ImageDimensions.fromImageInfo(info);
            }
        } catch (Exception e) {
            // ControlFlowException is rethrown. Every other caught exception is logged and ends in
            // INVALID_IMAGE_DIMENSIONS.
            if (e instanceof ControlFlowException && e instanceof RuntimeException) throw (RuntimeException) e;
            if (!(e instanceof ControlFlowException)) LOG.warn("Image can't be read: " + image.getPath());
        }

        return ImageDimensions.INVALID_IMAGE_DIMENSIONS;
    }

    public static ImageDimensions getDimensions(@Nullable PsiFile image) {
        if (image == null) return ImageDimensions.INVALID_IMAGE_DIMENSIONS;

        // A PsiFile without a virtual file passes null on, and the next overload turns that into
        // invalid dimensions.
        return getDimensions(image.getVirtualFile(), image.getProject());
    }

    /**
     * Returns the image dimensions, or invalid dimensions if they can't be obtained.
     *
     * @param image    the image virtual file
     * @param solution the help solution
     * @return a new ImageDimensions
     */
    @NotNull
    public static ImageDimensions getDimensions(@Nullable VirtualFile image, @NotNull HelpSolution solution) {
        try {
            return getDimensions(image, solution.getIdeaProject());
        } catch (Throwable e) {
            // Any other Throwable, including one thrown by getIdeaProject, becomes invalid
            // dimensions here.
            if (e instanceof ControlFlowException && e instanceof RuntimeException) throw (RuntimeException) e;
            return ImageDimensions.INVALID_IMAGE_DIMENSIONS;
        }

    }

    /**
     * Returns the image dimensions, using the index unless the project is in dumb mode.
     *
     * @param image   the image virtual file
     * @param project the project context
     * @return a new ImageDimensions
     * @see DumbService#isDumb()
     */
    public static ImageDimensions getDimensions(@Nullable VirtualFile image, @NotNull Project project) {
        if (image == null) return ImageDimensions.INVALID_IMAGE_DIMENSIONS;

        // In dumb mode the indexes are being rebuilt and cannot be queried, so info is forced to
        // null to take the file-read path.
        ImageInfo info = DumbService.getInstance(project).isDumb() ? null : ImageInfoIndex.getInfo(image, project);
        if (info == null) {
            // the index is unavailable or has no info, read the image file itself
            return getDimensionsNoIndex(image);
        }
        return ImageDimensions.fromImageInfo(info);
    }

    public static class ImageDimensions {

        /**
         * Shared sentinel. Its -1 sides fail validDimensions, and because equals compares values,
         * a new ImageDimensions(-1, -1) also equals it.
         */
        public static final ImageDimensions INVALID_IMAGE_DIMENSIONS = new ImageDimensions(-1, -1);

        private ImageDimensions() {
            this.width = this.height = 0;
        }

        public ImageDimensions(Integer width, Integer height) {
            this.width = width;
            this.height = height;
        }

        public static ImageDimensions fromImageInfo(@Nullable ImageInfo info) {
            return info == null ? INVALID_IMAGE_DIMENSIONS : new ImageDimensions(info.width, info.height);
        }

        public ImageDimensions scaleByWidth(Integer width) {
            // Keeps the aspect ratio and rounds the height. For example, 200x100 scaled to width
            // 50 gives a height of round(100*50/200) = 25, so 50x25.
            return new ImageDimensions(width, Math.round(((float) (this.height * width)) / this.width));
        }

        public ImageDimensions scaleByHeight(Integer height) {
            // Mirror of scaleByWidth: 200x100 scaled to height 50 gives a width of
            // round(200*50/100) = 100.
            return new ImageDimensions(Math.round(((float) (this.width * height)) / this.height), height);
        }

        public ImageDimensions scaleByWidth(String width) {
            // Integer.parseInt throws NumberFormatException for text such as "50px" or an empty
            // string.
            Integer w = Integer.parseInt(width);
            return new ImageDimensions(w, Math.round(((float) (this.height * w)) / this.width));
        }

        public ImageDimensions scaleByHeight(String height) {
            Integer h = Integer.parseInt(height);
            return new ImageDimensions(Math.round(((float) (this.width * h)) / this.height), h);
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        private final Integer width;
        private final Integer height;

        @NonNls
        public static final String DIMENSIONS_TEMPLATE = "{0}x{1}";

        public boolean canBeIcon() {
            // Both sides must be positive and at most 32, so 32x32 qualifies while 33x16 and 0x0
            // do not.
            return validDimensions() && width <= 32 && height <= 32;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageDimensions that = (ImageDimensions) o;

            // Compares boxed values with equals rather than ==, so Integers outside the small
            // cached range still compare by value.
            return width.equals(that.width) && height.equals(that.height);
        }

        @Override
        public int hashCode() {
            // Unboxes both sides in the same way equals compares them, so equal dimensions get
            // equal hashes.
            int result = width;
            result = 31 * result + height;
            return result;
        }

        @Override
        public String toString() {
            // The numbers are passed as plain strings, so 1200x800 stays "1200x800" in any locale.
            return MessageFormat.format(DIMENSIONS_TEMPLATE, String.valueOf(width), String.valueOf(height));
        }

        boolean validDimensions() {
            // The check is strictly positive, so both the -1 sentinel and zero sizes count as
            // invalid.
            return width > 0 && height > 0;
        }
    }

}
