/*
 * Models a path tag as an inline, verbatim text container that implements TermHolder. It has no
 * validator or attributes of its own and forwards visitors to visitPath.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Path extends ModelTagElement implements TermHolder {
   @NonNls
   public static final String PATH = "path";

   public Path(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   public boolean isTextContainer() {
      return true;
   }

   public boolean isInlineElement() {
      return true;
   }

   /**
    * Returns true unconditionally, so no path element can opt out of verbatim handling.
    */
   public boolean isVerbatim() {
      return true;
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitPath(this);
   }
}
