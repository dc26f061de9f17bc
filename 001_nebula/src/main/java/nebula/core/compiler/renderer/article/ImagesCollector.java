/*
 * Collects the media files referenced by img, video and icon tags during rendering, keyed by
 * COLLECTOR_KEY. acceptsElement filters elements by tag name. extractAndStoreData then picks the
 * concrete tag type and passes each file it finds to store.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.content.article.tags.Icon;
import nebula.core.content.article.tags.ImageSource;
import nebula.core.content.article.tags.Img;
import nebula.core.content.article.tags.Video;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImagesCollector extends BuildDataCollector<VirtualFile> {

  public static final Key<VirtualFile> COLLECTOR_KEY = Key.create(ImagesCollector.class.getName());
  /**
   * A tag whose name is in this set but whose class is none of Img, Video or Icon passes the
   * filter yet stores nothing.
   */
  private static final Set<String> ALLOWED_NAMES = Set.of("img", "video", "icon");

  public ImagesCollector(@NotNull final AbstractRenderer renderer) {
    super(renderer);
  }

  @Override
  protected void extractAndStoreData(@NotNull final ModelBaseElement element) {
    ModelTagElement tagElement = (ModelTagElement)element;
    if (tagElement instanceof Img) {
      Img image = (Img)tagElement;
      image.getImagesStream().forEach(this::store);
    }
    else if (tagElement instanceof Video) {
      Video video = (Video)tagElement;
      // Both the video file and its preview image are stored. Either may be absent, and
      // storeImageSource skips a missing one.
      storeImageSource(video.getVideoFileSource());
      storeImageSource(video.getPreviewImageSource());
    }
    else if (tagElement instanceof Icon) {
      Icon icon = (Icon)tagElement;
      storeImageSource(icon.getIconSource());
    }

  }

  private void storeImageSource(@Nullable ImageSource imageSource) {
    // A missing source, or a source with no resolved file, stores nothing rather than failing.
    VirtualFile image = imageSource == null ? null : imageSource.getNullableFile();
    if (image != null) {
      store(image);
    }
  }

  @Override
  public @NotNull Key<VirtualFile> getCollectorKey() {
    return COLLECTOR_KEY;
  }

  @Override
  protected @NotNull Collection<VirtualFile> dataStorageFactory() {
    // ArrayList keeps duplicates, so an image used by two tags is stored twice.
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull final ModelBaseElement element) {
    return element instanceof ModelTagElement && ALLOWED_NAMES.contains(element.getElementName());
  }
}
