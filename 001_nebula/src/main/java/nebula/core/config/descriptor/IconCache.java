/*
 * Cache settings element for the icon-cache tag, with type, location and enabled inherited from
 * CacheSettings. IhpModelOwner maps the icon-cache tag to this constructor.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconCache extends CacheSettings {
  @NonNls public static final String ICON_CACHE = "icon-cache";

  public IconCache(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Overrides the CacheSettings dispatch, so visitors receive visitIconCache instead of
   * visitCacheSettings.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitIconCache(this);
  }
}
