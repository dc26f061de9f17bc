package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Optional;
import java.util.function.Function;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelTextElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A marker interface to mark tag elements that can be either displayed as inline or block elements.
 */
public interface FlexiblyDisplayed {

    /**
     * The direction functions are passed along as the sibling extractor, so a scan that starts
     * towards previous siblings keeps walking that way.
     */
    Function<ModelBaseElement, ModelBaseElement> PREV = ModelBaseElement::firstPrevSibling;
    Function<ModelBaseElement, ModelBaseElement> NEXT = ModelBaseElement::firstNextSibling;

    /**
     * @return {@code true} if this model tag represents an inline-displayed element, {@code false} otherwise
     */
    default boolean isInlineElement() {
        return DisplayStyle.INLINE.equals(getDisplayStyle());
    }

    /**
     * @return the displaying style of this model tag, never {@code null}
     */
    @NotNull
    default DisplayStyle getDisplayStyle() {
        // orElse takes an already evaluated argument, so computeDisplayStyle() runs on every call,
        // even when a known style is returned.
        return Optional.ofNullable(getKnownDisplayStyle()).orElse(computeDisplayStyle());
    }

    /**
     * Computes the displaying style of this model tag.
     * The following rules are applied:
     * <ol>
     *     <li>If this tag is placed inside the p-tag, it's inline-displayed</li>
     *     <li>If the parent is not the p-tag, but it's an inline-displayed element itself, this element is also placed inline</li>
     *     <li>If the sibling elements before or after this element are an inline-displayed elements, this element is displayed as inline</li>
     * </ol>
     *
     * @return either the {@link DisplayStyle#INLINE} or {@link DisplayStyle#BLOCK}, never {@code null}
     */
    @NotNull
    default DisplayStyle computeDisplayStyle() {
        // Implementors must be ModelTagElement subclasses, or this cast throws ClassCastException.
        final ModelTagElement tagElement = (ModelTagElement) this;
        final ModelTagElement contentParent = tagElement.getContentParent();
        // The parent rule is checked first, so a P or inline parent gives INLINE even when
        // children are blocks. A null parent counts as not inline.
        if (contentParent instanceof P || Optional.ofNullable(contentParent).map(ModelBaseElement::isInlineElement).orElse(false)) {
            return DisplayStyle.INLINE;
        }

        // Without an inline parent, a single block child forces BLOCK before any sibling is looked
        // at.
        if (tagElement.getChildren().stream().anyMatch(ModelBaseElement::isBlockElement)) {
            return DisplayStyle.BLOCK;
        }

        final ModelBaseElement prevSibling = PREV.apply(tagElement);
        final ModelBaseElement nextSibling = NEXT.apply(tagElement);
        // One inline neighbour on either side is enough. With no neighbours on either side the
        // result is BLOCK.
        boolean shouldBeInline = isInlineElement(prevSibling, PREV) || isInlineElement(nextSibling, NEXT);
        return shouldBeInline ? DisplayStyle.INLINE : DisplayStyle.BLOCK;
    }

    /**
     * Computes the displaying style of this element.
     *
     * @return either a {@link DisplayStyle#INLINE} or a {@link DisplayStyle#BLOCK} or {@code null} if this element position is not known
     * @see #computeDisplayStyle()
     */
    @Nullable
    default DisplayStyle getKnownDisplayStyle() {
        // Returning null makes getDisplayStyle() always fall back to computeDisplayStyle().
        return null;
    }

    /**
     * Walks siblings in one direction until some element decides. Reaching the end of the siblings
     * (null) means not inline. Recursion depth grows with each skipped sibling.
     */
    private static boolean isInlineElement(@Nullable ModelBaseElement element,
                                           @NotNull Function<ModelBaseElement, ModelBaseElement> siblingExtractor) {
        if (element == null) {
            return false;
        }

        if (element instanceof FlexiblyDisplayed || element instanceof ModelTextElement) {
            if (element instanceof FlexiblyDisplayed) {
                FlexiblyDisplayed sibling = (FlexiblyDisplayed) element;
                DisplayStyle siblingStyle = sibling.getKnownDisplayStyle();
                if (siblingStyle != null) {
                    // A known AUTO style counts as not inline here.
                    return DisplayStyle.INLINE.equals(siblingStyle);
                }
            } else {
                ModelTextElement modelTextElement = (ModelTextElement) element;
                // Whitespace-only text does not decide; the scan moves on to the next sibling.
                if (!StringUtil.isEmptyOrSpaces(modelTextElement.getTextContent())) {
                    return true;
                }
            }

            // Reached by a FlexiblyDisplayed sibling with no known style, or by blank text. Such a
            // sibling is not asked to compute its own style.
            return isInlineElement(siblingExtractor.apply(element), siblingExtractor);
        }

        // Any other element answers through its own isInlineElement().
        return element.isInlineElement();
    }

    /**
     * computeDisplayStyle() returns only INLINE or BLOCK. AUTO can reach callers only through
     * getKnownDisplayStyle(), and then isInlineElement() is false.
     */
    @NonNls
    enum DisplayStyle {
        INLINE("inline"),
        BLOCK("block"),
        AUTO("auto");

        DisplayStyle(String value) {
            this.value = value;
        }

        private final String value;

        @NotNull
        public String getValue() {
            return value;
        }
    }

}
