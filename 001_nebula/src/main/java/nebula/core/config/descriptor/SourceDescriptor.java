/*
 * Shared base for descriptor elements that name a source folder and an optional web publication
 * path. Each subclass supplies the fallback folder name through the constructor.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SourceDescriptor extends ModelTagElement {
  private final String defaultValue;

  public SourceDescriptor(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement,
    @NotNull String defaultValue
  ) {
    super(owner, parent, product, baseElement);
    this.defaultValue = defaultValue;
  }

  /**
   * The dir lookup, which itself falls back to defaultValue, is passed as the fallback for src, so
   * src wins over dir and dir over the default. For example, Images with only dir="pics" gives
   * "pics", and with neither it gives "images".
   */
  public @Nullable String getSrc() {
    return getProperty("src", getProperty("dir", defaultValue));
  }

  public @Nullable String getWebPublicationPath() {
    return getProperty("web-path");
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitSourceDescriptor(this);
  }
}
