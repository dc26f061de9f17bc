/*
 * Models a video tag: the src value decides whether the video is an external link or a local file,
 * and from the properties come the file source, preview image, displayed size, border and theme.
 * initializeCustomFieldsAndValidate creates the lazy values that the public getters read, so the
 * getters work only after it has run. Problems found while resolving files are added when a lazy
 * value is first read. The static validator separately checks that src is present and that sizes
 * are numeric.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.core.problems.MayBeProblem;
import nebula.core.problems.MayBeProblemKt;
import nebula.core.project.HelpSolution;
import nebula.util.ImageUtils;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.intellij.images.index.ImageInfoIndex;
import org.intellij.images.util.ImageInfo;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Video extends ModelTagElement implements VisualAid {
    @NonNls
    public static final String VIDEO = "video";
    /**
     * Keys and values are passed as two parallel lists, so insertion order keeps each pattern
     * aligned with its replacement.
     */
    private static final Map<String, String> YT_MAPPER = new LinkedHashMap<>() {
        {
            put("youtu.be/", "youtube.com/v/");
            put("youtube.com/", "youtube.com/v/");
            put("watch?v=", "");
        }
    };

    private static String doYTLinkTransformation(String link) {
        Pattern p = Pattern.compile("(/v)");
        Matcher m = p.matcher(link);

        String result = link;
        // Stripping "/v" first keeps normalized links stable: "youtube.com/v/abc" becomes
        // "youtube.com/abc", then "youtube.com/v/abc" again, rather than gaining a second "/v/".
        if (m.find()) {
            result = m.replaceAll("");
        }
        return Strings.replace(result, new ArrayList<>(YT_MAPPER.keySet()), new ArrayList<>(YT_MAPPER.values()));
    }

    /**
     * Matched against the exact file extension, so "clip.mp4" passes the VIS013 check and
     * "clip.MP4" does not.
     */
    @NonNls
    public static final Set<String> SUPPORTED_VIDEO_EXTENSIONS = Set.of("mp4");

    /**
     * The VIS006 predicate holds only when width and height are each absent or numeric; the VIS004
     * predicate holds only when src is present, which the lazy values rely on.
     */
    private static final TagValidator<Video> VIDEO_TAG_VALIDATOR = new TagValidator<>(null, null, List.of(
            ContextRuleset.create(
                    new ContextRule<Video>(ProblemId.VisualAid.VIS006,
                            it -> {
                                boolean widthIsValid = !it.hasProperty("width") || Utils.IS_NUMBER_PREDICATE.test(it.getProperty("width"));
                                boolean heightIsValid = !it.hasProperty("height") || Utils.IS_NUMBER_PREDICATE.test(it.getProperty("height"));
                                return widthIsValid && heightIsValid;
                            }),
                    new ContextRule<Video>(ProblemId.VisualAid.VIS004,
                            it -> it.hasProperty("src")))
    ));

    public Video(@NotNull ModelRootOwner owner,
                 @Nullable ModelTagElement parent,
                 @Nullable String product,
                 @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    /**
     * Null until initializeCustomFieldsAndValidate assigns them; each defers its work, and any
     * problems it adds, to its first read.
     */
    private NullableLazyValue<MayBeProblem<ImageSource>> localVideo;
    private NullableLazyValue<ImageUtils.ImageDimensions> dimensions;
    private LazyValue<Boolean> external;
    private NullableLazyValue<MayBeProblem<ImageSource>> previewImageSource;
    private LazyValue<BorderStyle> borderStyle;

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();

        final HelpSolution helpSolution = getOwner().getHelpSolution();

        // Null for an external video or a missing src; otherwise src is resolved with VIS001 on
        // failure, and its file must have the mp4 extension or VIS013 is raised.
        localVideo = NullableLazyValue.create(() -> {
            if (isExternal())
                return null;

            String src = getSrc();
            if (src == null) // validator contract
                return null;

            return MayBeProblemKt.withUnwrappedErrors(
                    withFileCheck(
                            performSearchAndSaveError(src, ProblemId.VisualAid.VIS001),
                            ProblemId.VisualAid.VIS013,
                            src,
                            it -> SUPPORTED_VIDEO_EXTENSIONS.contains(it.getExtension())
                    ),
                    this::addError
            );
        });

        // A blank preview-src yields null with no problem; otherwise it is resolved like src, and
        // a non-image file raises VIS015.
        previewImageSource = NullableLazyValue.create(() -> {
            String previewSrc = getProperty(PREVIEW_SRC);
            if (StringUtil.isEmptyOrSpaces(previewSrc))
                return null;

            return MayBeProblemKt.withUnwrappedErrors(
                    withImageFormatCheck(
                            performSearchAndSaveError(previewSrc, ProblemId.VisualAid.VIS001),
                            previewSrc
                    ),
                    this::addError
            );
        });

        dimensions = NullableLazyValue.create(() -> {

            // Read first, so preview-src is resolved and its problems recorded whenever the size
            // is requested, even when both overrides are set.
            ImageSource previewImageSource = getPreviewImageSource();

            var widthOverride = parseWidthOverride();
            var heightOverride = parseHeightOverride();

            // Example: width "640" and height "360" give 640 by 360 with no image lookup; a value
            // like "abc" parses to null and counts as unset.
            if (widthOverride != null && heightOverride != null)
                return new ImageUtils.ImageDimensions(widthOverride, heightOverride);

            ImageUtils.ImageDimensions videoDimensions;
            // An external video gets 560 by 315 here even when it has a local preview image.
            if (isExternal() || previewImageSource == null || previewImageSource instanceof ImageSource.ExternalImage || !ImageSourcesKt.isImageFile(previewImageSource.getNullableFile())) {
                // default size when there is no usable local preview image
                videoDimensions = new ImageUtils.ImageDimensions(560, 315);
            } else if (previewImageSource instanceof ImageSource.ImageFromSolution imageFromSolution) {
                VirtualFile previewImage = imageFromSolution.getFile();
                //source: video preview picture
                ImageInfo imageInfo = ImageInfoIndex.getInfo(previewImage, helpSolution.getIdeaProject());
                // The project's image index is asked first; without an entry, the file is measured
                // through ImageUtils.
                if (imageInfo != null) {
                    videoDimensions = new ImageUtils.ImageDimensions(imageInfo.width, imageInfo.height);
                } else {
                    videoDimensions = ImageUtils.getDimensions(previewImage, helpSolution);
                }
            } else {
                throw previewImageSource.exhaustedSealedOptions();
            }

            // Only one override can remain at this point, and width is tried before height to
            // rescale the base size.
            if (widthOverride != null) {
                videoDimensions = videoDimensions.scaleByWidth(widthOverride);
            } else if (heightOverride != null) {
                videoDimensions = videoDimensions.scaleByHeight(heightOverride);
            }

            return videoDimensions;
        });

        external = LazyValue.create(() -> {
            String src = getProperty("src");
            String extension = FilenameUtils.getExtension(src);
            return StringUtil.isEmptyOrSpaces(extension);
        });

        // A missing border-effect gives LINE; any value other than exactly "line" or "rounded",
        // for example "Rounded", adds VIS009 and also gives LINE.
        borderStyle = LazyValue.create(() -> {
            String borderProperty = getProperty(BORDER_EFFECT);
            if (borderProperty == null)
                return BorderStyle.LINE;

            return Arrays.stream(BorderStyle.values())
                    .filter(it -> it.getValue().equals(borderProperty))
                    .findFirst()
                    .orElseGet(() -> {
                        addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS009, this, borderProperty));
                        return BorderStyle.LINE;
                    });
        });
    }

    /**
     * Returns the raw src, but an external link naming youtube.com or youtu.be is normalized on
     * each call.
     */
    @Nullable
    public String getSrc() {
        String src = getProperty("src");

        if (isExternal() && src != null && (src.contains("youtube.com") || src.contains("youtu.be"))) {
            src = doYTLinkTransformation(src);
        }

        return src;
    }

    public boolean isExternal() {
        return external.getValue();
    }

    public Integer getWidth() {
        ImageUtils.ImageDimensions value = dimensions.getValue();
        return value != null ? value.getWidth() : null;
    }

    public Integer getHeight() {
        ImageUtils.ImageDimensions value = dimensions.getValue();
        return value != null ? value.getHeight() : null;
    }

    @NotNull
    public BorderStyle getBorderStyle() {
        return borderStyle.getValue();
    }

    /**
     * Only the exact value "dark" selects DARK; a missing or other theme gives LIGHT.
     */
    @NotNull
    public String getTheme() {
        return DARK.equals(getProperty(THEME)) ? DARK : LIGHT;
    }

    /**
     * True only for a local video whose mini-player property is exactly "true".
     */
    public boolean isMiniPlayer() {
        return !isExternal() && "true".equals(getProperty("mini-player"));
    }

    @Nullable
    public ImageSource getPreviewImageSource() {
        return Optional.ofNullable(previewImageSource.getValue())
                .map(MayBeProblem::getResult)
                .orElse(null);
    }

    /**
     * False when no preview source resolved or when the source has no file.
     */
    public boolean hasPreviewImage() {
        return Optional.ofNullable(getPreviewImageSource())
                .map(ImageSource::getNullableFile)
                .isPresent();
    }

    /**
     * Null for an external video, a missing src, or a src whose resolution gave no result.
     */
    @Nullable
    public ImageSource getVideoFileSource() {
        return Optional.ofNullable(localVideo.getValue())
                .map(MayBeProblem::getResult)
                .orElse(null);
    }

    @Override
    @Nullable
    protected TagValidator<Video> getValidator() {
        return VIDEO_TAG_VALIDATOR;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitVideo(this);
    }

    @NonNls
    public enum BorderStyle {
        LINE("line"), ROUNDED("rounded");
        private final String value;

        BorderStyle(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
