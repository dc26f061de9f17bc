/*
 * Models the "card-summary" tag as a Summary subtype. It differs only in routing visitors to
 * visitCardSummary, so a visitor can tell it apart from other summaries.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CardSummary extends Summary {
  @NonNls
  public static final String CARD_SUMMARY = "card-summary";

  public CardSummary(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitCardSummary(this);
  }
}
