/*
 * Models an image tag. It reads the src, preview-src, thumbnail, style, border-effect, width,
 * height, alt, title and theme attributes and derives from them the image type, the files to show,
 * a dark variant, the dimensions, the display style and the border style.
 * initializeCustomFieldsAndValidate fills every derived field with a lazy holder, so each value is
 * computed on first access and then cached; the getters fail until that method has run. The
 * holders depend on one another: the type picks the primary and secondary sources, the primary
 * source drives the dark variant and the dimensions, and the dimensions drive the known display
 * style. Problems found while resolving are reported through addError as a side effect of the
 * first evaluation.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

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
import nebula.util.ImageName;
import nebula.util.ImageUtils;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.TextUtils;
import nebula.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class Img extends ModelTagElement implements VisualAid, FlexiblyDisplayed {
  /**
   * Values of the border-effect attribute, matched against getValue by exact, case-sensitive
   * comparison in the borderStyle holder.
   */
  @SuppressWarnings("EnumeratedClassNamingConvention")
  @NonNls
  public enum BorderStyle {
    NONE("none"),
    LINE("line"),
    ROUNDED("rounded"),
    ;

    private final String value;

    BorderStyle(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * VIS004 requires a src attribute to be present. VIS006 requires width and height, where
   * present, to pass IS_NUMBER_PREDICATE, so an absent dimension never fails the rule.
   */
  public static final TagValidator<Img> IMG_TAG_VALIDATOR = new TagValidator<>(
    null,
    null,
    List.of(
      ContextRuleset.create(
        new ContextRule<Img>(
          ProblemId.VisualAid.VIS004,
          i -> i.hasProperty(Img.SRC)
        ),
        new ContextRule<Img>(
          ProblemId.VisualAid.VIS006,
          i ->
            (!i.hasProperty("width") || Utils.IS_NUMBER_PREDICATE.test(i.getProperty("width"))) &&
            (!i.hasProperty("height") || Utils.IS_NUMBER_PREDICATE.test(i.getProperty("height")))
        )
      )
    )
  );
  public static final DisplayStyle STYLE_DEFAULT = DisplayStyle.AUTO;
  /**
   * Height limit for images placed inline when no style decides otherwise: a resolved height of 32
   * gives INLINE, 33 gives BLOCK.
   */
  public static final int MAX_INLINE_IMAGE_HEIGHT = 32;
  @NonNls public static final String GIF_EXTENSION = "gif";
  public static final ImageType DEFAULT_TYPE = ImageType.STILL;
  @NonNls public static final String IMG = "img";
  @NonNls public static final String DARK_SRC = "dark-src";
  @NonNls public static final String THUMBNAIL = "thumbnail";
  @NonNls public static final String SRC = "src";

  /**
   * Holds null rather than a blank string, so a whitespace-only src acts like a missing one
   * everywhere below.
   */
  private NullableLazyValue<String> src;

  /**
   * Resolution of src used only when imageType counts the frames of a local gif.
   */
  private NullableLazyValue<MayBeProblem<ImageSource>> srcImageWithModule;
  private NullableLazyValue<String> previewSrc;
  private LazyValue<ImageType> imageType;
  private NullableLazyValue<DisplayStyle> knownDisplayStyle;
  private LazyValue<DisplayStyle> displayStyle;
  private LazyValue<BorderStyle> borderStyle;
  private NullableLazyValue<ImageUtils.ImageDimensions> dimensions;
  private NullableLazyValue<String> primarySource;
  private NullableLazyValue<MayBeProblem<ImageSource>> primaryImageSource;
  private NullableLazyValue<String> primarySourceDark;
  private NullableLazyValue<MayBeProblem<ImageSource>> primaryImageSourceDark;
  private NullableLazyValue<String> secondarySource;
  private NullableLazyValue<MayBeProblem<ImageSource>> secondaryImageSource;

  public Img(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    return FlexiblyDisplayed.super.isInlineElement();
  }

  @Override
  public boolean isInlineBlockLayoutInferred() {
    // Inline-block layout is inferred only when neither the type, the style attribute nor a known
    // height settled a style.
    return getKnownDisplayStyle() == null;
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    // The lambdas below read fields only when first evaluated, so the order of the assignments
    // doesn't matter; imageType, for example, uses srcImageWithModule, which is assigned later.
    super.initializeCustomFieldsAndValidate();
    src = NullableLazyValue.create(() -> {
      String src = getProperty(SRC);
      return StringUtil.isEmptyOrSpaces(src) ? null : src;
    });

    previewSrc = NullableLazyValue.create(() -> {
      String previewSrc = getProperty("preview-src");
      return StringUtil.isEmptyOrSpaces(previewSrc) ? null : previewSrc;
    });

    // The checks run in order: a blank src gives STILL, then thumbnail="true" gives THUMBNAIL,
    // then gif handling, then preview-src. For example, a local single-frame "demo.GIF" with
    // preview-src "demo.png" passes the gif checks without a result and ends as THUMBNAIL.
    imageType = LazyValue.create(() -> {
      String src = getSrc();
      if (StringUtil.isEmptyOrSpaces(src)) return DEFAULT_TYPE;
      if ("true".equals(getProperty(THUMBNAIL))) return ImageType.THUMBNAIL;

      // Only the extension is checked here; a local gif counts as animated only if it really holds
      // more than one frame.
      if (FilenameUtils.getExtension(src).equalsIgnoreCase(GIF_EXTENSION)) {
        if (Utils.isExternalSource(src)) return ImageType.ANIMATION;
        var mayBeImageWithModule = srcImageWithModule.getValue();
        if (mayBeImageWithModule == null) return DEFAULT_TYPE;
        var result = mayBeImageWithModule.getResult();
        // Only an image found in the solution is opened; any other lookup result falls through to
        // the preview-src check.
        if (result instanceof ImageSource.ImageFromSolution imageFromSolution) {
          try {
            if (isGifWithManyImagesInside(imageFromSolution.getFile())) {
              return ImageType.ANIMATION;
            }
          }
          catch (Exception ex) {
            addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS007, this, src));
            return ImageType.ANIMATION;
          }
        }
      }

      //noinspection ConstantConditions
      if (!StringUtil.isEmptyOrSpaces(getPreviewSrc())) return ImageType.THUMBNAIL;

      return DEFAULT_TYPE;
    });

    srcImageWithModule = NullableLazyValue.create(() -> {
      String src = getSrc();
      // External sources and blank values are not looked up, so this holder is null for them.
      if (Utils.isExternalSource(src)) return null;
      if (StringUtil.isEmptyOrSpaces(src)) return null;
      // The lookup reports VIS001 when it fails, its result passes through the format check, and
      // withUnwrappedErrors forwards the errors it carries to addError.
      return MayBeProblemKt.withUnwrappedErrors(
        withImageFormatCheck(performSearchAndSaveError(src, ProblemId.VisualAid.VIS001), src),
        this::addError);
    });
    // THUMBNAIL shows preview-src, or src when there is none; ANIMATION shows only preview-src,
    // which may be null; STILL shows src. For example, "a.gif" with preview-src "a.png" gives the
    // primary "a.png" and the secondary "a.gif".
    primarySource = NullableLazyValue.create(() -> {
      //noinspection ConstantConditions
      var type = getType();
      if (ImageType.THUMBNAIL.equals(type)) return getPreviewSrc() == null ? getSrc() : getPreviewSrc();
      if (ImageType.ANIMATION.equals(type)) {
        //noinspection ConstantConditions
        return getPreviewSrc();
      }
      return getSrc();
    });
    primaryImageSource = NullableLazyValue.create(() -> {
      var primarySrc = getPrimarySrc();
      return MayBeProblemKt.withUnwrappedErrors(
        withImageFormatCheck(performSearchAndSaveError(primarySrc, ProblemId.VisualAid.VIS001), primarySrc),
        this::addError);
    });
    // Only thumbnails and animations get a secondary source, and it is always the src itself.
    secondarySource = NullableLazyValue.create(() -> ImageType.STILL.equals(getType()) ? null : getSrc());
    secondaryImageSource = NullableLazyValue.create(() -> {
      var secondarySrc = getSecondarySrc();
      return MayBeProblemKt.withUnwrappedErrors(
        withImageFormatCheck(performSearchAndSaveError(secondarySrc, ProblemId.VisualAid.VIS001), secondarySrc),
        this::addError);
    });
    // The dark name comes from the primary name through ImageName.dark; an external primary gets
    // no dark variant.
    primarySourceDark = NullableLazyValue.create(() -> {
      String primarySrc = getPrimarySrc();
      if (Utils.isExternalSource(primarySrc)) return null;
      return Optional.ofNullable(primarySrc)
        .map(ImageName::of)
        .map(ImageName::dark)
        .map(ImageName::toString)
        .orElse(null);
    });
    // The lookup uses VIS011 instead of VIS001, so a missing dark file is reported under its own
    // id.
    primaryImageSourceDark = NullableLazyValue.create(() -> {
      String primarySrcDark = getPrimarySrcDark();
      if (primarySrcDark == null) return null;
      return MayBeProblemKt.withUnwrappedErrors(
        withImageFormatCheck(performSearchAndSaveError(primarySrcDark, ProblemId.VisualAid.VIS011), primarySrcDark),
        this::addError);
    });


    // Thumbnails and animations are always BLOCK, and any style other than "block" on them records
    // VIS002. For a still image an explicit non-AUTO style wins; an unknown value records VIS010
    // and falls back to AUTO. AUTO then defers to the height, and the result is null when no
    // height is known.
    knownDisplayStyle = NullableLazyValue.create(() -> {
      String styleAttribute = getProperty("style");
      if (!ImageType.STILL.equals(getType())) {
        if (
          !StringUtil.isEmptyOrSpaces(styleAttribute)
          && !DisplayStyle.BLOCK.getValue().equals(styleAttribute)
        ) {
          addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS002, this));
        }
        return DisplayStyle.BLOCK;
      }

      if (!StringUtil.isEmptyOrSpaces(styleAttribute)) {
        var result = Arrays.stream(DisplayStyle.values()).filter(s -> s.getValue().equals(styleAttribute)).findFirst().orElseGet(() -> {
          addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS010, this, styleAttribute));
          return STYLE_DEFAULT;
        });
        if (!DisplayStyle.AUTO.equals(result)) return result;
      }

      var dimensions = getDimensions();
      if (dimensions == null) return null;
      if (dimensions.getHeight() == null) return null;

      return dimensions.getHeight() <= MAX_INLINE_IMAGE_HEIGHT ? DisplayStyle.INLINE : DisplayStyle.BLOCK;
    });

    // Caches the interface's default result, because the getDisplayStyle override returns this
    // holder and can't call the default itself.
    displayStyle = LazyValue.create(() -> FlexiblyDisplayed.super.getDisplayStyle());

    // Uses the primary image, and falls back to the secondary only for an animation with no
    // preview-src. Returns null unless that source is an image file.
    dimensions = NullableLazyValue.create(() -> {
      ImageSource imageSource;
      ImageSource primaryImageSource = getPrimaryImageSource();
      if (primaryImageSource != null) imageSource = primaryImageSource;
      else imageSource = getType() == ImageType.ANIMATION ? getSecondaryImageSource() : null;

      if (imageSource != null && ImageSourcesKt.isImageFile(imageSource.getNullableFile())) {
        var widthOverride = parseWidthOverride();
        var heightOverride = parseHeightOverride();

        // With both width and height given, the overrides are used as they are and the file is
        // never measured.
        if (widthOverride != null && heightOverride != null) return new ImageUtils.ImageDimensions(widthOverride, heightOverride);

        // External images can't be measured, so only the overrides are returned, and either of
        // them may be null.
        if (imageSource instanceof ImageSource.ExternalImage) {
          return new ImageUtils.ImageDimensions(widthOverride, heightOverride);
        } else if (imageSource instanceof ImageSource.ImageFromSolution imageFromSolution) {
          var helpSolution = owner.getHelpSolution();
          ImageUtils.ImageDimensions dimensions = imageFromSolution.getDimensions(helpSolution);

          // For a solution file the real size is scaled from width when width is given, otherwise
          // from height; with neither, the real size is returned.
          if (widthOverride != null) return dimensions.scaleByWidth(getProperty("width"));
          if (heightOverride != null) return dimensions.scaleByHeight(getProperty("height"));
          return dimensions;
        } else {
          throw imageSource.exhaustedSealedOptions();
        }
      }
      return null;
    });

    // With no border-effect, an animation gets LINE and anything else gets NONE. An unknown value
    // records VIS009 and becomes NONE. An animation that ends with NONE records VIS008 and is
    // forced to LINE; for example, an animated gif with border-effect="shadow" records both
    // problems and returns LINE.
    borderStyle = LazyValue.create(() -> {
      String borderProperty = getProperty("border-effect");
      boolean animated = isAnimated();
      if (borderProperty == null) return animated ? BorderStyle.LINE : BorderStyle.NONE;

      BorderStyle style = Arrays
        .stream(BorderStyle.values())
        .filter(s -> s.getValue().equals(borderProperty))
        .findFirst()
        .orElseGet(() -> {
          addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS009, this, borderProperty));
          return BorderStyle.NONE;
        });
      if (animated && style.equals(BorderStyle.NONE)) {
        addError(RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS008, this));
        return BorderStyle.LINE;
      }
      return style;
    });
  }

  @Nullable
  public String getSrc() {
    return src.getValue();
  }

  @Nullable
  public String getPreviewSrc() {
    return previewSrc.getValue();
  }

  @Nullable
  public String getPrimarySrc() {
    return primarySource.getValue();
  }

  /**
   * Null when no lookup ran or the lookup gave no result; the problems themselves were already
   * reported to addError.
   */
  @Nullable
  public ImageSource getPrimaryImageSource() {
    return Optional.ofNullable(primaryImageSource.getValue()).map(MayBeProblem::getResult).orElse(null);
  }

  @Nullable
  public String getPrimarySrcDark() {
    return primarySourceDark.getValue();
  }

  @Nullable
  public ImageSource getPrimaryImageSourceDark() {
    return Optional.ofNullable(primaryImageSourceDark.getValue()).map(MayBeProblem::getResult).orElse(null);
  }

  @Nullable
  public String getSecondarySrc() {
    return secondarySource.getValue();
  }

  @Nullable
  public ImageSource getSecondaryImageSource() {
    return Optional.ofNullable(secondaryImageSource.getValue()).map(MayBeProblem::getResult).orElse(null);
  }

  @NotNull
  public List<VirtualFile> getImages() {
    return getImagesStream().toList();
  }

  /**
   * Order is primary, secondary, then dark; sources that are missing or have no file are skipped.
   */
  @NotNull
  public Stream<VirtualFile> getImagesStream() {
    return Stream
      .of(getPrimaryImageSource(), getSecondaryImageSource(), getPrimaryImageSourceDark())
      .filter(Objects::nonNull)
      .map(ImageSource::getNullableFile)
      .filter(Objects::nonNull);
  }

  @NotNull
  public ImageType getType() {
    return imageType.getValue();
  }

  @NotNull
  @Override
  public DisplayStyle getDisplayStyle() {
    return displayStyle.getValue();
  }

  @Nullable
  public ImageUtils.ImageDimensions getDimensions() {
    return dimensions.getValue();
  }

  @Nullable
  public Integer getWidth() {
    // Null whenever getDimensions is null; otherwise whatever the dimensions hold, which may
    // itself be null for an external image.
    return Optional.ofNullable(getDimensions()).map(ImageUtils.ImageDimensions::getWidth).orElse(null);
  }

  @Nullable
  public Integer getHeight() {
    return Optional.ofNullable(getDimensions()).map(ImageUtils.ImageDimensions::getHeight).orElse(null);
  }

  @NotNull
  public BorderStyle getBorderStyle() {
    return borderStyle.getValue();
  }

  public boolean hasAltDeclared() {
    return !StringUtil.isEmptyOrSpaces(getProperty("alt"));
  }

  public boolean hasTitleDeclared() {
    return !StringUtil.isEmptyOrSpaces(getProperty("title"));
  }

  @NotNull
  public String getAlt() {
    String alt = getProperty("alt");
    // A blank alt is built from the src file name without escaping; a declared alt is
    // HTML-escaped.
    return StringUtil.isEmptyOrSpaces(alt)
           ? TextUtils.filenameToSentence(getSrc(), Collections.emptySet())
           : StringEscapeUtils.escapeHtml4(alt);
  }

  @Nullable
  @Override
  public String getTitle() {
    String title = getProperty("title");
    // Falls back to getAlt, so a title is returned even when none is declared.
    return StringUtil.isEmptyOrSpaces(title) ? getAlt() : StringEscapeUtils.escapeHtml4(title);
  }

  @Nullable
  public String getTheme() {
    // Any value other than "dark", including an absent attribute, gives "light", so the result is
    // never null.
    return "dark".equals(getProperty("theme")) ? "dark" : "light";
  }

  public boolean isAnimated() {
    return ImageType.ANIMATION.equals(getType());
  }

  public boolean isThumbnail() {
    return ImageType.THUMBNAIL.equals(getType());
  }

  @Nullable
  @Override
  protected TagValidator<Img> getValidator() {
    return IMG_TAG_VALIDATOR;
  }

  /**
   * Tries each registered GIF reader on a new stream; the first reader that reports a count of
   * zero or more decides, and more than one frame means an animation.
   */
  public static boolean isGifWithManyImagesInside(@Nullable VirtualFile file) throws IOException {
    if (file == null) return false;
    if (!"gif".equalsIgnoreCase(file.getExtension())) return false;

    IOException firstFailure = null;
    for (var readersIterator = ImageIO.getImageReadersBySuffix("GIF"); readersIterator.hasNext(); ) {
      ImageReader next = readersIterator.next();
      try {
        try (var inputStream = file.getInputStream();
             var imageInputStream = ImageIO.createImageInputStream(inputStream)) {
          next.setInput(imageInputStream);
          int numImages = next.getNumImages(true);
          // A negative count means this reader couldn't tell, so the next reader is tried; the
          // finally block still disposes of this one.
          if (numImages < 0) continue;

          return numImages > 1;
        }
      }
      catch (IOException ioException) {
        // Only the first IOException is kept, and it is thrown after the loop, and only if no
        // reader gave an answer; with no readers at all the result is false.
        if (firstFailure == null) firstFailure = ioException;
      }
      finally {
        next.dispose();
      }
    }
    if (firstFailure != null) throw firstFailure;
    return false;
  }

  /**
   * True only when the dark lookup resolved to an actual file, not just to a name.
   */
  public boolean hasDarkVersion() {
    return Optional
      .ofNullable(getPrimaryImageSourceDark())
      .map(ImageSource::getNullableFile)
      .isPresent();
  }

  @Nullable
  @Override
  public DisplayStyle getKnownDisplayStyle() {
    return knownDisplayStyle.getValue();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitImg(this);
  }

  /**
   * STILL is the default; THUMBNAIL and ANIMATION pair a preview with the full source.
   */
  public enum ImageType {
    STILL, THUMBNAIL, ANIMATION
  }
}
