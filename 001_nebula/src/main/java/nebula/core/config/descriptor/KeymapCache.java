/*
 * Cache settings element for the keymap-cache tag, with type, location and enabled inherited from
 * CacheSettings. IhpModelOwner maps the keymap-cache tag to this constructor.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeymapCache extends CacheSettings {
  @NonNls public static final String KEYMAP_CACHE = "keymap-cache";

  public KeymapCache(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Overrides the CacheSettings dispatch, so visitors receive visitKeymapCache instead of
   * visitCacheSettings.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitKeymapCache(this);
  }
}
