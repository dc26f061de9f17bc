package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a {@code <tabs>} tag in a model.
 */
public class Tabs extends ModelTagElement
{

  /**
   * TOPIC XML TAG
   */
  @NonNls
  public static final String TABS = "tabs";

  /**
   * Every child element must be a Tab, or MRK009 is recorded. Together with Tab's own rule, the
   * two tags must always be nested directly.
   */
  private static final TagValidator<Tabs> TABS_TAG_VALIDATOR = new TagValidator<>(
          IndividualRuleset.create( ProblemId.Markup.MRK009,
                                    new IndividualRule( NebulaBundle.messagePointer( "tags.tabs.validation.element.is.tab" ),
                                                        element -> element instanceof Tab ) ),
          null,
          null );

  /**
   * Constructs a new {@code Tabs} object.
   *
   * @param owner       the model root owner
   * @param parent      the parent element
   * @param product     the product
   * @param baseElement the base XML element
   */

  public Tabs( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
               @Nullable String product, @NotNull XmlTag baseElement )
  {
    super( owner, parent, product, baseElement );
  }

  /**
   * Gets the list of {@code Tab} elements contained in this {@code Tabs} element.
   *
   * @return the list of {@code Tab} elements contained in this {@code Tabs} element
   */
  public List<Tab> getTabs()
  {
    // Returns only Tab children. Other children, which the validator flags, are left out.
    return getChildren( Tab.class );
  }

  /**
   * Gets the {@code TagValidator} for this {@code Tabs} element.
   *
   * @return the {@code TagValidator} for this {@code Tabs} element
   */
  @Override
  @Nullable
  protected TagValidator<Tabs> getValidator()
  {
    // Returns the shared static validator, so all Tabs elements are checked by the same rules.
    return TABS_TAG_VALIDATOR;
  }

  /**
   * Accepts a {@code ModelVisitor} to visit this {@code Tabs}.
   *
   * @param visitor the {@code ModelVisitor} to visit this {@code Tabs}
   */
  @Override
  public void accept( ModelVisitor visitor )
  {
    visitor.visitTabs( this );
  }
}
