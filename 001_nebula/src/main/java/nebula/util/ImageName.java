/*
 * Parses an image path into folder, name, extension and four variant flags: retina "@2x", dark
 * "_dark", zoomed ".zoomed" and animated ".animated". Each variant method returns a new copy with
 * one flag or part changed. toString writes the suffixes in the order retina, dark, zoomed,
 * animated, which is the reverse of the order in which the parser strips them. allNames uses these
 * copies to list the variant paths of one image.
 */
package nebula.util;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.text.StringsKt;

import org.apache.commons.compress.utils.FileNameUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ImageName {

    @NonNls
    private final static String RETINA_SUFFIX = "@2x";

    @NonNls
    private final static String DARK_SUFFIX = "_dark";

    @NonNls
    private final static String ZOOMED_SUFFIX = ".zoomed";

    @NonNls
    final static String ANIMATED_SUFFIX = ".animated";

    @NonNls
    final static String ANIMATED_EXTENSION = "gif";

    private final String name;
    private final String extension;
    /**
     * Holds the extension to return to when animation is removed. Only animated() carries it
     * forward; every other copy resets it to the current extension.
     */
    private final String defaultExtension;

    private final boolean dark;
    private final boolean retina;
    private final boolean zoomed;
    private final boolean animated;

    private final String folder;

    private ImageName(@NotNull String path) {
        // When the path has no "/", the folder is empty and toString writes no separator.
        folder = StringsKt.substringBeforeLast(path, "/", "");
        extension = FileNameUtils.getExtension(path);
        // For a parsed path such as "logo.animated.gif" this is "gif", so nonAnimated() and base()
        // keep "gif".
        defaultExtension = extension;
        String tempName = FileNameUtils.getBaseName(path);
        if (tempName.endsWith(ANIMATED_SUFFIX)) {
            animated = true;
            tempName = StringUtil.substringBeforeLast(tempName, ANIMATED_SUFFIX);
        } else {
            animated = false;
        }
        if (tempName.endsWith(ZOOMED_SUFFIX)) {
            zoomed = true;
            tempName = StringUtil.substringBeforeLast(tempName, ZOOMED_SUFFIX);
        } else {
            zoomed = false;
        }
        if (tempName.endsWith(DARK_SUFFIX)) {
            dark = true;
            tempName = StringUtil.substringBeforeLast(tempName, DARK_SUFFIX);
        } else {
            dark = false;
        }
        if (tempName.endsWith(RETINA_SUFFIX)) {
            retina = true;
            tempName = StringUtil.substringBeforeLast(tempName, RETINA_SUFFIX);
        } else {
            retina = false;
        }
        name = tempName;
    }

    private ImageName(String folder, String name, String extension, boolean dark, boolean retina, boolean animated, boolean zoomed) {
        this(folder, name, extension, dark, retina, animated, zoomed, extension);
    }

    private ImageName(String folder, String name, String extension, boolean dark, boolean retina, boolean animated, boolean zoomed, String defaultExtension) {
        this.folder = folder;
        this.name = name;
        this.extension = extension;
        this.defaultExtension = defaultExtension;
        this.dark = dark;
        this.retina = retina;
        this.animated = animated;
        this.zoomed = zoomed;
    }

    @NotNull
    public static ImageName of(@NotNull String src) {
        return new ImageName(src);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getFolder() {
        return folder;
    }

    @NotNull
    public String getExtension() {
        return extension;
    }

    public boolean isDark() {
        return dark;
    }

    public boolean isRetina() {
        return retina;
    }

    public boolean isAnimated() {
        return animated;
    }

    @NotNull
    public Set<String> allNames() {
        // Collects eight variants into an unmodifiable set, so a variant that equals this name,
        // such as dark() on an already dark image, appears only once.
        return Stream.of(
                toString(),
                dark().toString(),
                retina().toString(),
                dark().retina().toString(),
                animated().toString(),
                dark().animated().toString(),
                zoomed().toString(),
                dark().zoomed().toString()
        ).collect(Collectors.toUnmodifiableSet());
    }

    @NotNull
    public ImageName dark() {
        return new ImageName(folder, name, extension, true, retina, animated, zoomed);
    }

    @NotNull
    public ImageName nonDark() {
        return new ImageName(folder, name, extension, false, retina, animated, zoomed);
    }

    @NotNull
    public ImageName retina() {
        return new ImageName(folder, name, extension, dark, true, animated, zoomed);
    }

    @NotNull
    public ImageName nonRetina() {
        return new ImageName(folder, name, extension, dark, false, animated, zoomed);
    }

    @NotNull
    public ImageName zoomed() {
        return new ImageName(folder, name, extension, dark, retina, animated, true);
    }

    @NotNull
    public ImageName nonZoomed() {
        return new ImageName(folder, name, extension, dark, retina, animated, false);
    }

    @NotNull
    public ImageName animated() {
        // Switches the extension to "gif" and keeps defaultExtension, so "logo.png" becomes
        // "logo.animated.gif" and nonAnimated() gives back "logo.png". A copy made in between by
        // another method, such as dark(), resets defaultExtension to "gif".
        return new ImageName(folder, name, ANIMATED_EXTENSION, dark, retina, true, zoomed, defaultExtension);
    }

    @NotNull
    public ImageName nonAnimated() {
        return new ImageName(folder, name, defaultExtension, dark, retina, false, zoomed);
    }

    @NotNull
    public ImageName withExtension(@NotNull String extension) {
        return new ImageName(folder, name, extension, dark, retina, animated, zoomed);
    }

    @NotNull
    public ImageName withName(@NotNull String name) {
        return new ImageName(folder, name, extension, dark, retina, animated, zoomed);
    }

    /**
     * Clears all four flags and restores defaultExtension, keeping the folder and the name.
     */
    @NotNull
    public ImageName base() {
        return new ImageName(folder, name, defaultExtension, false, false, false, false);
    }

    @Override
    public String toString() {
        return (folder.isEmpty() ? "" : folder + "/") + name + (retina ? RETINA_SUFFIX : "") + (dark ? DARK_SUFFIX : "") + (zoomed ? ZOOMED_SUFFIX : "") + (animated ? ANIMATED_SUFFIX : "") + "." + extension;
    }
}
