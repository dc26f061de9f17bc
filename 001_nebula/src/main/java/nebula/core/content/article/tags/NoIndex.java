/*
 * Models a tag with no attributes, validator or text-container flag of its own. Its only added
 * behavior is forwarding visitors to visitNoIndex; everything else is inherited from
 * ModelTagElement.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoIndex extends ModelTagElement {

   @NonNls
   public static final String NO_INDEX = "no-index";

   public NoIndex(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitNoIndex(this);
   }
}
