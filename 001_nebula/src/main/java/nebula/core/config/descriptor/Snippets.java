/*
 * Descriptor element for a code snippets source folder, mapped from the snippets tag. It passes
 * "codeSnippets" to SourceDescriptor as the fallback folder, used when neither src nor dir is set.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Snippets extends SourceDescriptor {
  @NonNls public static final String DEFAULT = "codeSnippets";
  @NonNls public static final String SNIPPETS = "snippets";

  public Snippets(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement, DEFAULT);
  }

  /**
   * Overrides the base dispatch, so visitors receive visitSnippets instead of
   * visitSourceDescriptor.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitSnippets(this);
  }
}
