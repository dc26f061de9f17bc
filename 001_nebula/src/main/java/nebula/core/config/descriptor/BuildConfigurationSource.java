package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of the "build-config" tag: names the folder (src, else dir) holding buildprofiles.xml and the
 * other build configuration files.
 */
public class BuildConfigurationSource extends ModelTagElement {
  public static final ModelRootOwner.ElementProvider<XmlTag, BuildConfigurationSource> FACTORY = BuildConfigurationSource::new;

  public BuildConfigurationSource(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  public @Nullable String getConfigFolderName() {
    return getProperty("src", getProperty("dir"));
  }
}
