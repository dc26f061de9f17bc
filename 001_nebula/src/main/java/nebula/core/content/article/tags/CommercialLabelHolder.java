/*
 * Mixin for model tags that carry a commercial availability label and annotation labels. Its
 * default methods cast this to ModelTagElement, so only ModelTagElement subclasses can use them.
 * getAvailability tries three sources in order: a resolved label's abbreviation, a non-blank
 * available-only-for attribute, then the text of the first child element of that name.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.writerside.nebula.project.labels.Label;

import java.util.List;
import java.util.stream.Collectors;

import nebula.core.model.ModelTagElement;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public interface CommercialLabelHolder {
  @NonNls String AVAILABLE_ONLY_FOR = "available-only-for";

  @Nullable
  default String getAvailability() {
    Label label = CommercialLabelHolderKt.getLabel(this);

    if (label != null) {
      return label.getAbbreviation();
    }

    // Throws ClassCastException if the implementer is not a ModelTagElement.
    ModelTagElement $this = (ModelTagElement) this;
    String attr = $this.getProperty(AVAILABLE_ONLY_FOR);

    if (!StringUtil.isEmptyOrSpaces(attr)) {
      return attr;
    }

    // Null when no such child exists, which makes hasLabel false.
    return $this.getChildElementsByName(AVAILABLE_ONLY_FOR).stream().map(ModelTagElement::getTextChildrenJoined).findFirst().orElse(null);
  }

  @NotNull
  @Unmodifiable
  default List<Label> getAnnotations() {
    return CommercialLabelHolderKt.getLabelsOfType(this, Label.Type.ANNOTATIONS);
  }

  @NotNull
  default String getAnnotationsIdsJoined() {
    // Returns an empty string when there are no annotations.
    return getAnnotations().stream().map(Label::getAbbreviation).collect(Collectors.joining(Utils.LIST_SEPARATOR_DEFAULT));
  }

  default boolean hasAnnotations() {
    return !getAnnotations().isEmpty();
  }

  /**
   * Checks raw text for the opening child tag only; an attribute written as
   * available-only-for="..." does not match.
   */
  static boolean isKnownWithoutAvailability(String text) {
    return !text.contains("<" + AVAILABLE_ONLY_FOR + ">");
  }

  default boolean hasLabel() {
    return getAvailability() != null;
  }
}
