/*
 * Models a resource tag whose validator has one rule: the resource-id attribute must be present,
 * otherwise MRK007 is reported. It forwards visitors to visitRes.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Res extends ModelTagElement {
   @NonNls
   public static final String RES = "res";
   @NonNls
   public static final String RESOURCE_ID = "resource-id";
   /**
    * The rule checks the Res element itself, not its children. The other two validator slots are
    * null, so no other rule applies.
    */
   public static final TagValidator<Res> RES_TAG_VALIDATOR = new TagValidator<>(null, null, ContextRuleset.create(new ContextRule[]{new ContextRule<Res>(ProblemId.Markup.MRK007, (res) -> {
      return res.hasProperty("resource-id");
   })}));

   public Res(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   @Nullable
   protected TagValidator<Res> getValidator() {
      return RES_TAG_VALIDATOR;
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitRes(this);
   }
}
