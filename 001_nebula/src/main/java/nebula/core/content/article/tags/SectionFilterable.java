/*
 * Gives a model element a set of section keys. The set merges the keys in the element's own
 * switcher-key attribute with those of an enclosing If parent, and the string and membership
 * queries are built on that union. Implementers are expected to be model elements: the inherited
 * lookup casts this to ModelBaseElement, and own keys are read only when this is a
 * ModelTagElement.
 */
package nebula.core.content.article.tags;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface SectionFilterable {
  @NonNls String SECTION_ATTRIBUTE = "switcher-key";

  default @NotNull Set<String> getSectionsSet() {
    // Union of own and inherited keys; duplicates collapse and the result is unmodifiable.
    return Stream.of(getOwnSectionsSet(), getInheritedSectionsSet())
      .flatMap(Collection::stream)
      .collect(Collectors.toUnmodifiableSet());
  }

  default @NotNull String getSection() {
    // The set's iteration order is unspecified, so the key order in the joined string is
    // unspecified too.
    return String.join(Utils.LIST_SEPARATOR_DEFAULT, getSectionsSet());
  }

  default boolean belongsToSection(@NotNull String section) {
    return getSectionsSet().contains(section);
  }

  default boolean hasSection() {
    return !getSectionsSet().isEmpty();
  }

  /**
   * Sections taken from an enclosing {@code If} element, if the parent is one.
   */
  default @NotNull Set<String> getInheritedSectionsSet() {
    ModelBaseElement tagElement = (ModelBaseElement) this;
    // Only the direct parent is inspected; any parent that is not an If, or no parent at all,
    // yields an empty set.
    return Optional.ofNullable(tagElement.getParent())
      .filter(element -> element instanceof If)
      .map(element -> ((If) element).getSectionsSet())
      .orElse(Collections.emptySet());
  }

  default @NotNull String getInheritedSections() {
    return String.join(Utils.LIST_SEPARATOR_DEFAULT, getInheritedSectionsSet());
  }


  default @NotNull Set<String> getOwnSectionsSet() {
    // Elements that are not ModelTagElement have no attributes to read and get an empty set.
    return this instanceof ModelTagElement
      ? Utils.splitToNameStream(((ModelTagElement) this).getProperty(SECTION_ATTRIBUTE), Utils.LIST_SEPARATOR_DEFAULT)
      .collect(Collectors.toUnmodifiableSet())
      : Collections.emptySet();
  }

  default @NotNull String getOwnSections() {
    return String.join(Utils.LIST_SEPARATOR_DEFAULT, getOwnSectionsSet());
  }
}
