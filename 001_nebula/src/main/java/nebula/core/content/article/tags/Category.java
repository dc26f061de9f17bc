/*
 * Models the "category" tag as a text container that implements TermHolder, and exposes its ref
 * attribute through getRef.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Category extends ModelTagElement implements TermHolder {
  @NonNls
  public static final String CATEGORY = "category";
  @NonNls
  public static final String REF = "ref";

  public Category(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  public String getRef() {
    // Returns the raw ref attribute as read through getProperty, with no resolution or validation
    // here.
    return getProperty(REF);
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }
}
