package nebula.core.config.descriptor;

import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@code <default-property element-name="chapter" property-name="show-structure-depth" value="2"/>}
 * from the descriptor settings: the value a property takes on every element of that name that does
 * not set it.
 */
public class DefaultProperty {
  @NonNls public static final String ELEMENT_NAME = "element-name";
  @NonNls public static final String PROPERTY_NAME = "property-name";
  @NonNls public static final String VALUE = "value";

  private final String elementName;
  private final String propertyName;
  private final String value;

  public DefaultProperty(@NotNull String elementName, @NotNull String propertyName, @Nullable String value) {
    this.elementName = elementName;
    this.propertyName = propertyName;
    this.value = value;
  }

  /** Null when the element lacks the element or property name. */
  public static @Nullable DefaultProperty fromModelTagElement(@NotNull ModelTagElement element) {
    String elementName = attribute(element, ELEMENT_NAME);
    String propertyName = attribute(element, PROPERTY_NAME);
    return elementName == null || propertyName == null
           ? null : new DefaultProperty(elementName, propertyName, attribute(element, VALUE));
  }

  // Only declared attributes: a missing one would be looked up among the default properties again.
  private static @Nullable String attribute(@NotNull ModelTagElement element, @NotNull String name) {
    return element.hasProperty(name) ? element.getRawProperty(name) : null;
  }

  public @NotNull String getElementName() {
    return elementName;
  }

  public @NotNull String getPropertyName() {
    return propertyName;
  }

  public @Nullable String getValue() {
    return value;
  }
}
