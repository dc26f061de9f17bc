/*
 * Represents a depends-on entry in the module descriptor and resolves its name property to a
 * HelpModule through the owner's help solution. Ihp.getDependsOnModules maps each such entry
 * through getModule.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.Required;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpModuleDependency extends ModelTagElement {
  @NonNls public static final String DEPENDS_ON = "depends-on";

  public HelpModuleDependency(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Looks the module up by the "name" property on every call; nothing is cached, so a renamed
   * dependency is picked up on the next call.
   */
  @Required
  public @NotNull HelpModule getModule() {
    return owner.getHelpSolution().getHelpModuleByName(getProperty("name"));
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitHelpModuleDependency(this);
  }
}
