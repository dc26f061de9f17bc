package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.NullableLazyValue;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an individual tab inside a {@link Tabs} element. A tab contains a title and content.
 * <p>
 * A tab can be marked as selected and can carry a group key.
 */
public class Tab extends ModelTagElement
{
  /**
   * TOPIC XML TAG
   */
  @NonNls
  public static final String TAB = "tab";

  /**
   * The title of the tab.
   */
  private NullableLazyValue<String> title;

  /**
   * A custom validator for the {@link Tab} tag.
   * Verifies that the {@link Tab} element is used inside {@link nebula.core.content.article.tags.Tabs}.
   */
  public static final TagValidator<Tab> TAB_TAG_VALIDATOR =
          new TagValidator<>(
                  null,
                  null,
                  List.of( ContextRuleset.create( ProblemId.Markup.MRK009,
                                                  new ContextRule<Tab>( NebulaBundle.messagePointer( "tags.tab.validation.tab.is.used.inside.tabs" ),
                                                                   tab -> tab.getContentParent() instanceof Tabs ) ) ) );

  /**
   * Constructs a new instance of the {@link Tab}.
   *
   * @param owner       The owner of the model root that contains this tab.
   * @param parent      The parent element of this tab.
   * @param product     The product associated with this tab.
   * @param baseElement The XML element that this tab represents.
   */

  public Tab( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
              @Nullable String product, @NotNull XmlTag baseElement )
  {
    super( owner, parent, product, baseElement );
  }

  /**
   * Initializes the custom fields of the Tab element.
   * <p>
   * If no title is provided, the title of the only child is used when that child is a code block.
   * If the title is still empty, an error is added.
   */
  @Override
  protected void initializeCustomFieldsAndValidate()
  {
    super.initializeCustomFieldsAndValidate();

    title = NullableLazyValue.create( () ->
                                      {
                                        // Uses super.getTitle because this class overrides
                                        // getTitle. Calling it here would re-enter this same lazy
                                        // value.
                                        String defaultTitle = super.getTitle();
                                        if ( !StringUtil.isEmptyOrSpaces( defaultTitle ) )
                                        {
                                          return defaultTitle;
                                        }

                                        // The fallback applies only when the tab has exactly one
                                        // child element and that child is Code. Any other content
                                        // leaves the title empty.
                                        List<ModelTagElement> childElements = getChildElementsAsList();
                                        String result = "";

                                        if ( childElements.size() == 1 )
                                        {
                                          ModelTagElement child = childElements.get( 0 );
                                          if ( child instanceof Code )
                                          {
                                            result = child.getTitle();
                                          }
                                        }

                                        // MRK040 is recorded on first computation. The returned
                                        // value is then "" rather than null, so getTitle yields an
                                        // empty string for an untitled tab.
                                        if ( StringUtil.isEmptyOrSpaces( result ) )
                                        {
                                          addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK040,
                                                                                 this ) );
                                        }

                                        return result;
                                      } );
  }

  /**
   * Returns the title of the {@link Tab} element.
   *
   * @return The title of the {@link Tab} element, or null if no title is provided.
   */
  @Override
  @Nullable
  public String getTitle()
  {
    return title.getValue();
  }

  /**
   * Returns the validator for the {@link Tab} element.
   *
   * @return The validator for the {@link Tab} element.
   */
  @Override
  @Nullable
  protected TagValidator<Tab> getValidator()
  {
    // The validator records MRK009 unless the content parent is a Tabs element.
    return TAB_TAG_VALIDATOR;
  }

  /**
   * Returns the group key of this Tab.
   *
   * @return The group key of this Tab, or null if no group key is set.
   */
  @Nullable
  public String getGroupKey()
  {
    return getProperty( "group-key" );
  }

  /**
   * Returns whether this Tab is selected.
   *
   * @return true if this Tab is selected, false otherwise.
   */
  public boolean isSelected()
  {
    // Only the exact lowercase string "true" selects the tab. "TRUE", a missing attribute or any
    // other value do not.
    return "true".equals( getProperty( "selected" ) );
  }

  /**
   * Indicates that this {@link Tab} element is a text container.
   *
   * @return True, indicating that this element is a text container.
   */
  @Override
  public boolean isTextContainer()
  {
    return true;
  }

  /**
   * Accepts a visitor that implements the {@link ModelVisitor} interface.
   *
   * @param visitor The visitor to accept.
   */
  @Override
  public void accept( ModelVisitor visitor )
  {
    visitor.visitTab( this );
  }
}
