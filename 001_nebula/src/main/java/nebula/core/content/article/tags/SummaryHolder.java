package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;

import java.text.MessageFormat;
import java.util.Optional;

import nebula.core.config.product.ProductProfile;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;
import nebula.util.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface for ModelTagElements that can contain a summary element.
 */
public interface SummaryHolder
{

  /**
   * The key used for the automatic summary setting in the build profiles.
   */
  String BUILD_PROFILES_KEY_ENABLE_AUTO_SUMMARY = "automaticLinkSummaries";

  /**
   * The maximum length for a summary.
   */
  int MAX_SUMMARY_LENGTH = 284;
  /**
   * The pattern used to format a string with an ellipsis.
   */
  String STRING_WITH_ELLIPSIS = "{0}…";

  /**
   * Gets the LinkSummary associated with this ModelTagElement.
   *
   * @return the LinkSummary associated with this ModelTagElement, or null if there is none.
   */
  @Nullable
  default LinkSummary getLinkSummary()
  {
    // Implementers must be ModelTagElement instances, or this cast throws ClassCastException. Only
    // the first LinkSummary child is used, and later ones are ignored.
    return ( (ModelTagElement) this ).getChildren( LinkSummary.class ).stream().findFirst().orElse( null );
  }

  /**
   * Gets the link summary text associated with this ModelTagElement.
   *
   * @return the link summary text, or null if there is none.
   */
  @Nullable
  default String getLinkSummaryText()
  {
    return getSummaryText( getLinkSummary() );
  }

  /**
   * Returns the card summary associated with this object.
   *
   * @return the card summary or null if there is none.
   */
  @Nullable
  default CardSummary getCardSummary()
  {
    // Same cast rule as getLinkSummary; only the first CardSummary child is used.
    return ( (ModelTagElement) this ).getChildren( CardSummary.class ).stream().findFirst().orElse( null );
  }

  /**
   * Returns the text of the card summary associated with this object.
   *
   * @return the text of the card summary or null if there is none.
   */
  @Nullable
  default String getCardSummaryText()
  {
    return getSummaryText( getCardSummary() );
  }

  /**
   * Returns the text of the summary of this object. If a summary element is provided, its text is returned.
   * Otherwise, if automatic summary generation is enabled for the module containing this object, a summary is
   * generated using the text of the first paragraph element or the text content of this object.
   *
   * @return the text of the summary or null if there is none.
   */
  @Nullable
  default String getSummaryText( @Nullable Summary summary )
  {
    String result;
    ModelTagElement tagElement = (ModelTagElement) this;
    // An explicit summary always takes precedence, even when its text is null. Auto-generation is
    // not attempted in that case.
    if( summary != null )
    {
      result = summary.getText();
    }
    else if( shouldAutoGenerateSummary( tagElement ) )
    {
      // Uses the first P descendant's text, falling back to the whole element's text. Runs of
      // whitespace are collapsed either way.
      result = tagElement.getDescendantElementsByType( P.class ).stream().findFirst()
                         .map( ModelTagElement::extractTextContentRecursively )
                         .or( () -> Optional.of( ModelTagElement.extractTextContentRecursively( tagElement ) ) )
                         .map( StringUtil::collapseWhiteSpace ).get();
    }
    else
    {
      result = null;
    }

    // StringUtil.length treats null as 0, so a null result passes through unchanged. Text over 284
    // characters is cut by substringPreserveWords at 284 and gets "…" appended.
    return StringUtil.length( result ) > MAX_SUMMARY_LENGTH ?
           MessageFormat.format( STRING_WITH_ELLIPSIS, TextUtils.substringPreserveWords( result, MAX_SUMMARY_LENGTH ) ) :
           result;
  }

  /**
   * Returns true if automatic summary generation should be used for the specified model tag element based on
   * its containing module's build profiles.
   *
   * @param tagElement the model tag element for which automatic summary generation is being checked
   * @return true if automatic summary generation should be used
   */
  static boolean shouldAutoGenerateSummary( @NotNull ModelTagElement tagElement )
  {
    HelpModule module = tagElement.getContainingModule();
    // With assertions disabled, a null module or product fails with NullPointerException on the
    // following line instead.
    assert module != null;
    ProductProfile product = module.getSolution().getCurrentProduct();
    assert product != null;
    // Auto-summaries are on by default when the build profile for the current product lacks the
    // key.
    return module.getBuildProfiles().getBoolean( product.getId(), BUILD_PROFILES_KEY_ENABLE_AUTO_SUMMARY,
                                                 Boolean.TRUE );
  }
}
