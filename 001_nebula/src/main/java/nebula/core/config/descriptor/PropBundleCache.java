/*
 * Cache settings element for the propbundle-cache tag, with type, location and enabled inherited
 * from CacheSettings. IhpModelOwner maps the propbundle-cache tag to this constructor.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropBundleCache extends CacheSettings {
  @NonNls public static final String PROPBUNDLE_CACHE = "propbundle-cache";

  public PropBundleCache(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Overrides the CacheSettings dispatch, so visitors receive visitPropBundleCache instead of
   * visitCacheSettings.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitPropBundleCache(this);
  }
}
