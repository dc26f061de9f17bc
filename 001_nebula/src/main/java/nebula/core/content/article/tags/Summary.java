package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.Ruleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.NullableLazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * An abstract class that represents a summary tag. Subclasses of this class represent different types of
 * summary tags, such as the LinkSummary and CardSummary.
 * </p>
 *
 */
public abstract class Summary extends ModelTagElement
{

  /**
   * TOPIC XML TAG - REL ATTRIBUTE
   */
  @NonNls
  public static final String REL = "rel";

  /**
   * TOPIC XML TAG - NONE ATTRIBUTE
   */
  @NonNls
  public static final String NONE = "none";

  /**
   * The element that this summary references, based on the relationship ID (if it exists).
   */
  protected NullableLazyValue<ModelTagElement> relElement;

  /**
   * The text content of this summary, which comes from its own text children or from the text content of
   * the referenced element.
   */
  protected NullableLazyValue<String> text;

  /**
   * Constructs a new Summary with the given owner, parent, product, and XML tag.
   *
   * @param owner       The owner of the model root that this Summary belongs to.
   * @param parent      The parent of this Summary, or null if it has no parent.
   * @param product     The product that this Summary is associated with, or null if it is not associated
   *                    with a specific product.
   * @param baseElement The underlying XML tag that this Summary represents.
   */

  public Summary( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
                  @Nullable String product, @NotNull XmlTag baseElement )
  {
    super( owner, parent, product, baseElement );
  }

  /**
   * Initializes the lazily computed referenced element and text of this Summary.
   */
  @Override
  protected void initializeCustomFieldsAndValidate()
  {
    super.initializeCustomFieldsAndValidate();
    // Resolved on first use and cached. The result is null when the summary is disabled, rel is
    // blank, no Topic ancestor exists, or rel matches nothing in that topic.
    relElement = NullableLazyValue.create( () ->
    {
      String rel = getRel();
      if ( isDisabled() || StringUtil.isEmptyOrSpaces( rel ) )
      {
        return null;
      }

      // The rel lookup covers only the descendants of the first Topic found among the ancestors. A
      // summary outside any topic never resolves a reference.
      Topic topic = (Topic) ContainerUtil.find( getAncestors(), element -> element instanceof Topic );
      if ( topic == null )
      {
        return null;
      }

      ModelTagElement targetElement = topic.getDescendantElements().get( rel );
      if ( targetElement == null )
      {
        // An unmatched rel still yields null. MRK046 is recorded when getRelElement is first
        // called, not at construction.
        addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK046, this ) );
      }

      return targetElement;
    } );

    // Own text wins over the referenced element. Having both records MRK047 but still returns own
    // text. Having neither records MRK048 and returns null.
    text = NullableLazyValue.create( () ->
    {
      if ( isDisabled() )
      {
        return null;
      }

      // This may itself record MRK046. A rel that matches nothing then also falls through to
      // MRK048 below.
      ModelTagElement relElement = getRelElement();
      String ownText = getTextChildrenJoined();
      boolean hasOwnText = !StringUtil.isEmptyOrSpaces( ownText );
      boolean hasRelElement = relElement != null;

      if ( hasRelElement && hasOwnText )
      {
        addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK047, this ) );
      }

      if ( hasOwnText )
      {
        return ownText;
      }
      else if ( hasRelElement )
      {
        return extractTextContentRecursively( relElement );
      }
      else
      {
        addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK048, this ) );
      }

      return null;
    } );
  }

  /**
   * Returns the property value for the rel attribute of the Summary element's XML tag.
   *
   * @return The property value for the rel attribute or null if the attribute is not present.
   */

  @Nullable
  public String getRel()
  {
    return getProperty( REL );
  }

  /**
   * Returns true if this summary is disabled, i.e., the value of the "none" attribute is true.
   *
   * @return true if this summary is disabled, false otherwise.
   */
  public boolean isDisabled()
  {
    // Boolean.parseBoolean gives false for a missing attribute and for anything other than "true"
    // in any letter case.
    return Boolean.parseBoolean( getProperty( NONE ) );
  }

  /**
   * Returns the ModelTagElement that this summary references, based on the relationship ID (if it exists).
   *
   * @return the ModelTagElement that this summary references, or null if it does not exist.
   */

  @Nullable
  public ModelTagElement getRelElement()
  {
    return relElement.getValue();
  }

  /**
   * Returns the text content of this summary.
   *
   * @return the text content of this summary.
   */

  @Nullable
  public String getText()
  {
    return text.getValue();
  }

  /**
   * A validator for Summary elements, which checks for specific rules that ensure that the Summary element
   * is valid.
   */
  private final TagValidator<Summary> SUMMARY_VALIDATOR = new TagValidator<>(
          null, null,
          List.of( ContextRuleset.create( Ruleset.Mode.AND,
                                          new ContextRule<Summary>( ProblemId.Markup.MRK046, input -> input.isDisabled()
                                                                                          || StringUtil.isEmptyOrSpaces( input.getRel() )
                                                                                          || ContainerUtil.find( getAncestors(), ancestor -> ancestor instanceof Topic )
                                                                                          == null
                                                                                          || input.getRelElement() != null ),
                                          new ContextRule<Summary>( ProblemId.Markup.MRK047, input ->
                                          {
                                            // MRK047 holds unless the summary has both non-blank
                                            // own text and a resolved reference.
                                            ModelTagElement rel = input.getRelElement();
                                            String ownText = input.getTextChildrenJoined();
                                            return StringUtil.isEmptyOrSpaces( ownText ) || rel == null;
                                          } ),
                                          new ContextRule<Summary>( ProblemId.Markup.MRK048, input ->
                                          {
                                            // Reading getRelElement first forces the lazy lookup.
                                            // Any MRK046 is then already in getErrors when the
                                            // check below runs.
                                            ModelTagElement rel = input.getRelElement();
                                            String ownText = input.getTextChildrenJoined();
                                            // MRK048 is waived when MRK046 is already recorded. An
                                            // unresolved rel is therefore not also reported as a
                                            // missing summary by this rule.
                                            return input.isDisabled()
                                                   || ContainerUtil.exists( input.getErrors(),
                                                                         error -> error.getKey() == ProblemId.Markup.MRK046 )
                                                   || !StringUtil.isEmptyOrSpaces( ownText )
                                                   || rel != null;
                                          } )
                  )
          ) );

  /**
   * Returns the TagValidator associated with this Summary.
   *
   * @return the TagValidator associated with this Summary.
   */

  @Override
  @Nullable
  protected TagValidator<Summary> getValidator()
  {
    return SUMMARY_VALIDATOR;
  }

  /**
   * Accepts a ModelVisitor, allowing the visitor to process this Summary element.
   *
   * @param visitor The ModelVisitor to accept.
   */

  @Override
  public void accept( ModelVisitor visitor )
  {
    visitor.visitSummary( this );
  }
}
