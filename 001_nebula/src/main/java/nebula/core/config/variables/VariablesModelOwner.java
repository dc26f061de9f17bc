/*
 * Model root that provides interpolation variables; it registers Variables as the element provider
 * for vars tags.
 */
package nebula.core.config.variables;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Provide interpolation variables to attribute values
 */
public class VariablesModelOwner extends ModelRootOwner<Variables> {

  @NonNls public static final String V_LIST = "v.list";

  /**
   * An immutable map whose only entry maps vars to the Variables constructor.
   */
  private static final Map<String, ElementProvider> CLASS_MAP =
    Map.ofEntries(
                  Map.entry(Variables.VARS, (ElementProvider<XmlTag, Variables>)Variables::new));

  public VariablesModelOwner(@NotNull HelpModule helpModule) {
    // V_LIST is the name passed to ModelRootOwner for this root.
    super(helpModule, V_LIST);
  }

  @Override
  public @NotNull Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }
}
