/*
 * Models a note tag as a text container with no attributes or validator of its own. It forwards
 * visitors to visitNote and otherwise keeps ModelTagElement's behavior.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Note extends ModelTagElement {
   @NonNls
   public static final String NOTE = "note";

   public Note(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   /**
    * Fixed to true for every note.
    */
   public boolean isTextContainer() {
      return true;
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitNote(this);
   }
}
