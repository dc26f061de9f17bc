package nebula.core.model.transformers;

import com.intellij.openapi.util.Key;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import nebula.core.project.HelpSolution;

import org.jetbrains.annotations.NotNull;

/**
 * Rule for update normalization
 */
public class UpdateRule {
  /**
   * Target tag name. A tag that already has this name is not renamed.
   */
  @NotNull private final String name;
  @NotNull private final Map<String, String> properties = new HashMap<>();
  @NotNull private final Set<String> removeProps = new HashSet<>();
  @NotNull private final Map<String, Function<XmlTag, String>> propUpdaters = new HashMap<>();
  private Consumer<XmlTag> valueUpdater = null;
  /**
   * Raw types let keys with different value types share one map. withKeyedData only stores a key
   * together with a function that returns that key's type, so the unchecked put in update stays
   * consistent.
   */
  @NotNull private final Map<Key, BiFunction> keyedData = new HashMap<>();

  private UpdateRule(@NotNull final String name) {
    this.name = name;
  }

  /**
   * @param name - new name for tag
   * @return rule based onto target tag name
   */
  @NotNull
  public static UpdateRule to(@NotNull final String name) {
    return new UpdateRule(name);
  }

  /**
   * @param prop - attribute name
   * @param updater - new value producer
   * @return rule with updated property value based onto target tag
   */
  @NotNull
  public UpdateRule withPropUpdater(@NotNull final String prop, @NotNull final Function<XmlTag,String> updater) {
    // The updater only runs for attributes that are also listed through with(). update walks over
    // properties, so an updater for an attribute that is never listed is ignored.
    propUpdaters.put(prop, updater);
    return this;
  }

  /**
   * @param updater - target tag consumer
   * @return rule with specified target tag consumer
   */
  @NotNull
  UpdateRule withValueUpdater(@NotNull final Consumer<XmlTag> updater) {
    valueUpdater = updater;
    return this;
  }

  /**
   * @param prop - attribute to set
   * @param value - value to set
   * @return rule allowing to set the value for attribute in target tag
   */
  @NotNull
  UpdateRule with(@NotNull final String prop, @NotNull final String value) {
    properties.put(prop, value);
    return this;
  }

  /**
   * @param key - key instance
   * @param dataUpdater - function that extracts key value basing on the target tag and help solution
   * @param <D> - the type of key value
   * @return rule allowing to specify a user data extractor for specified key instance
   */
  @NotNull
  <D> UpdateRule withKeyedData(@NotNull final Key<D> key, @NotNull final BiFunction<XmlTag, HelpSolution, D> dataUpdater) {
    keyedData.put(key, dataUpdater);
    return this;
  }

  /**
   * @param prop - attribute to set. If a value producer is defined for the attribute
   *             with {@link UpdateRule#withPropUpdater(String, Function)},
   *             the produced value is used instead.
   * @return rule allowing to specify an empty attribute (equals <code>prop=""</code>).
   */
  @NotNull
  public UpdateRule with(@NotNull final String prop) {
    // If a value producer is registered for the same attribute, the produced value replaces this
    // empty one.
    properties.put(prop, "");
    return this;
  }

  /**
   * @param prop - attribute to be removed from target tag
   * @return rule allowing to remove the specified attribute from the target tag
   */
  @NotNull
  public UpdateRule without(@NotNull final String prop) {
    removeProps.add(prop);
    return this;
  }

  /**
   * updates the target tag basing on the specified rules
   * @param target xml tag to update
   */
  public void update(@NotNull final XmlTag target, @NotNull final HelpSolution solution) {
    // The consumer runs first, so it sees the tag's original name and attributes. Property
    // producers run after the rename and see the new name.
    if (valueUpdater != null) valueUpdater.accept(target);
    if (!target.getName().equals(name)) target.setName(name);
    properties.forEach((p,v)->{
      if (propUpdaters.containsKey(p)) target.setAttribute(p, propUpdaters.get(p).apply(target));
      else target.setAttribute(p, v);
    });
    // Removal runs after setting, so an attribute that is both set and removed ends up absent.
    removeProps.forEach(p->{
      final XmlAttribute attribute = target.getAttribute(p);
      if (attribute != null) attribute.delete();
    });
    //noinspection unchecked
    keyedData.forEach((k,v) -> target.putCopyableUserData(k, v.apply(target, solution)));
  }
}
