/*
 * Models the module element of the descriptor, giving the module's name and its depends-on
 * children. Ihp takes only the first such element for getModuleName and getDependsOnModules.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpModuleProperties extends ModelTagElement {
  @NonNls public static final String MODULE = "module";

  public HelpModuleProperties(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Reads the raw name attribute straight from the XML tag rather than through getProperty; a
   * missing attribute is replaced by whatever Utils.unknownIfNull substitutes.
   */
  public @NotNull String getName() {
    return Utils.unknownIfNull(getBaseElement().getAttributeValue("name"));
  }

  /**
   * Collects the depends-on entries through getChildren filtered to HelpModuleDependency, in the
   * order getChildren yields them.
   */
  public @NotNull List<HelpModuleDependency> getDependencies() {
    return getChildren(HelpModuleDependency.class);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitHelpModuleProperties(this);
  }
}
