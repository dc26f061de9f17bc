/*
 * Models a paragraph tag as a text container with a validator of three rules. The individual rules
 * check each element given to them: MRK057 accepts only P, Img, Icon, inline elements or br, and
 * MRK058 requires an Img or Icon to be inline. The context rule MRK059 rejects a paragraph that
 * has a direct P child.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class P extends ModelTagElement {
   public static final TagValidator<P> P_TAG_VALIDATOR = new TagValidator<>(null, IndividualRuleset.create(new IndividualRule[]{new IndividualRule(ProblemId.Markup.MRK057, (element) -> {
      return element instanceof P || element instanceof Img || element instanceof Icon || element.isInlineElement() || "br".equals(element.getElementName());
   }), new IndividualRule(ProblemId.Markup.MRK058, (element) -> {
      // Elements other than Img and Icon always pass, because the first disjunct is true for them.
      return !(element instanceof Img) && !(element instanceof Icon) || element.isInlineElement();
   })}), ContextRuleset.create(new ContextRule[]{new ContextRule<P>(ProblemId.Markup.MRK059, (p) -> {
      // Only direct children are checked; a P nested deeper is not caught by this rule.
      return !ContainerUtil.exists(p.getChildElementsAsList(), (child) -> {
         return child instanceof P;
      });
   })}));
   @NonNls
   public static final String P_TAG = "p";

   public P(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   @Nullable
   protected TagValidator<P> getValidator() {
      return P_TAG_VALIDATOR;
   }

   public boolean isTextContainer() {
      return true;
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitP(this);
   }
}
