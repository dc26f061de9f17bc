/*
 * Base for cache configuration elements in the module descriptor. The icon, keymap and
 * property-bundle subclasses differ only in their tag constant and visitor callback, and all share
 * the type, location and enabled properties read here.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CacheSettings extends ModelTagElement {
  public CacheSettings(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  public @Nullable String getType() {
    return getProperty("type");
  }

  public @Nullable String getLocation() {
    return getProperty("location");
  }

  /**
   * Enabled only when the property is exactly "true"; an absent property means disabled.
   */
  public boolean isEnabled() {
    return "true".equals(getProperty("enabled"));
  }

  /**
   * Every subclass shown overrides this, so visitCacheSettings runs only for a subclass that keeps
   * this version.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitCacheSettings(this);
  }
}
