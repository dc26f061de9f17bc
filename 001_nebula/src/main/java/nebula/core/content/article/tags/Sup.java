package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Sup class represents a superscript element in Nebula.
 * It is a subclass of ModelTagElement.
 */
public class Sup extends ModelTagElement
{

  /**
   * The name of the superscript tag.
   */
  @NonNls public static final String SUP = "sup";

  /**
   * Constructs a new instance of the Sup class associated with the given model root,
   * parent element, product, and XML tag.
   *
   * @param owner       the ModelRootOwner associated with the model root containing this superscript
   * @param parent      the parent element of this superscript, or null if this element has no parent
   * @param product     the product associated with this superscript
   * @param baseElement the XML tag associated with this superscript
   */
  public Sup( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product,
              @NotNull XmlTag baseElement )
  {
    super( owner, parent, product, baseElement );
  }

  /**
   * Returns {@code true} if this superscript element is an inline element.
   * In this case, the method always returns {@code true}.
   *
   * @return {@code true}
   */
  @Override
  public boolean isInlineElement()
  {
    // Marks superscript as inline, so it is treated as part of the surrounding text flow rather
    // than as a block.
    return true;
  }

  /**
   * Returns {@code true} if this superscript element is a text container.
   * In this case, the method always returns {@code true}.
   *
   * @return {@code true}
   */
  @Override
  public boolean isTextContainer()
  {
    // Declares that superscript holds text content directly, like other text-level tags.
    return true;
  }

  /**
   * Accepts a visitor that visits this superscript element.
   *
   * @param visitor the visitor to accept
   */
  @Override
  public void accept( ModelVisitor visitor )
  {
    // Dispatches to the visitor's superscript-specific handler.
    visitor.visitSup( this );
  }
}
