/*
 * The link-summary tag: it inherits everything from Summary and changes only visitor dispatch, so
 * visitors reach it through visitLinkSummary instead of the Summary handler.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class LinkSummary extends Summary {
  @NonNls public static final String LINK_SUMMARY = "link-summary";

  public LinkSummary(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {

    super(owner, parent, product, baseElement);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitLinkSummary(this);
  }
}
