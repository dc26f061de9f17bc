package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a video cache within the model.
 */
public class VideoCache extends CacheSettings {

  /**
   * Tag name for this element. Callers compare against it, so renaming it changes what is
   * recognised in the XML.
   */
  @NonNls public static final String VIDEO_CACHE = "video-cache";

  /**
   * Constructs a new VideoCache object.
   *
   * @param owner The model root owner.
   * @param parent The parent model tag element.
   * @param productName The name of the product.
   * @param tag The XML tag representing the cache.
   */
  public VideoCache(@NotNull ModelRootOwner owner,
                    @Nullable ModelTagElement parent,
                    @Nullable String productName,
                    @NotNull XmlTag tag) {
    // Adds no state of its own; all settings come from CacheSettings reading the same tag.
    super(owner, parent, productName, tag);
  }

  /**
   * Accepts a visitor to visit this model element.
   *
   * @param visitor The visitor to accept.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    // Routes to visitVideoCache rather than a generic visit, so visitors can treat video caches
    // apart from other caches.
    visitor.visitVideoCache(this);
  }
}
