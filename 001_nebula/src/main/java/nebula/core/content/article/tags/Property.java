/*
 * Models an inline tag that resolves its text from a property bundle. The bundle and key
 * attributes pick an entry in the property maps cached for the target product; the text is trimmed
 * by a cleanup pattern and then filled with args via MessageFormat. The target product is
 * from-product when set, otherwise the current product. Every piece is a lazy value set up in
 * initializeCustomFieldsAndValidate, and failures are reported as errors on the element. getValue
 * returns the capitalized result, getOriginalValue the uncapitalized one.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpSolution;
import nebula.core.project.propmaps.Prop;
import nebula.core.project.propmaps.Propmap;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.Utils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Property extends ModelTagElement {
   /**
    * Matches a comma not preceded by a backslash, so a\,b,c splits into a\,b and c.
    */
   public static final Pattern NON_ESCAPED_COMMA = Pattern.compile("(?<!\\\\),");
   /**
    * Strips one trailing "...", "." or ":", so "Open..." becomes "Open" and "Name:" becomes
    * "Name".
    */
   public static final Pattern DEFAULT_PROPERTY_CLEANUP_PATTERN = Pattern.compile("\\.\\.\\.$|\\.$|:$");
   @NonNls
   public static final String PROPERTY = "property";
   @NonNls
   public static final String BUNDLE = "bundle";
   @NonNls
   public static final String KEY = "key";
   @NonNls
   public static final String CLEANUP_MODE = "cleanup-mode";
   @NonNls
   public static final String CLEANUP_PATTERN = "cleanup-pattern";
   private NullableLazyValue<String> propertyValue;
   private LazyValue<String> capitalizedPropertyValue;
   private NullableLazyValue<Object[]> args;
   private NullableLazyValue<Pattern> cleanupPattern;
   private LazyValue<ProductProfile> currentProduct;
   private NullableLazyValue<ProductProfile> targetProduct;

   public Property(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   public boolean isInlineElement() {
      return true;
   }

   protected void initializeCustomFieldsAndValidate() {
      super.initializeCustomFieldsAndValidate();
      this.currentProduct = LazyValue.create(() -> {
         return this.owner.getHelpSolution().getCurrentProduct();
      });
      // An unknown from-product id reports PTY004 and yields null. That null in turn makes the
      // property value null without any further error.
      this.targetProduct = NullableLazyValue.create(() -> {
         String fromProduct = this.getProperty("from-product");
         if (fromProduct == null) {
            return this.currentProduct.getValue();
         } else {
            ProductProfile product = this.getOwner().getHelpSolution().getProductById(fromProduct);
            if (product == null) {
               this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY004, this, fromProduct));
            }

            return product;
         }
      });
      // The checks run in order. A blank bundle or key reports PTY001. A missing product ends
      // here. A missing bundle reports PTY005 when other products have it, otherwise PTY002. A
      // missing key, or a key without a value, reports PTY003. A null cleanup pattern yields null.
      this.propertyValue = NullableLazyValue.create(() -> {
         String bundle = this.getBundle();
         String key = this.getKey();
         if (!StringUtil.isEmptyOrSpaces(bundle) && !StringUtil.isEmptyOrSpaces(key)) {
            HelpSolution solution = this.getOwner().getHelpSolution();
            ProductProfile targetProduct = this.getTargetProduct();
            if (targetProduct == null) {
               return null;
            } else {
               // A product with no cached property maps is handled the same way as a missing
               // bundle.
               Map<String, Propmap> currentPropMaps = solution.getCacheStorage().property.findPropMapsByProductId(targetProduct.getId(), solution);
               Propmap bundleItem = currentPropMaps == null ? null : currentPropMaps.get(bundle);
               if (bundleItem == null) {
                  Set<String> others = solution.getCacheStorage().property.findPropProductByBundleName(bundle, solution);
                  if (others != null && !others.isEmpty()) {
                     this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY005, this, bundle, targetProduct.getId(), String.join(Utils.LIST_SEPARATOR_DEFAULT, others)));
                  } else {
                     this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY002, this, bundle));
                  }

                  return null;
               } else {
                  String property = bundleItem.getProps().stream().filter((cachedProp) -> {
                     return key.equals(cachedProp.getName());
                  }).findFirst().map(Prop::getValue).orElse(null);
                  if (property == null) {
                     this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY003, this, key));
                     return null;
                  } else {
                     Pattern cleanupPattern = this.getCleanupPattern();
                     if (cleanupPattern == null) {
                        return null;
                     } else {
                        // Cleanup is applied before args are substituted, so it only touches the
                        // bundle text and never the inserted args.
                        property = cleanupPattern.matcher(property).replaceAll("");
                        if (this.getArgs() != null) {
                           try {
                              // On a malformed pattern MessageFormat throws. PTY007 is then
                              // reported and the cleaned text is returned unformatted.
                              property = MessageFormat.format(property, this.getArgs());
                           } catch (IllegalArgumentException e) {
                              this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY007, this));
                           }
                        }

                        return property;
                     }
                  }
               }
            }
         } else {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY001, this));
            return null;
         }
      });
      this.capitalizedPropertyValue = LazyValue.create(() -> {
         return capitalize(this.propertyValue.getValue());
      });
      this.args = NullableLazyValue.create(() -> {
         // Blank args give null, so no formatting happens. Each comma-separated item becomes an
         // Integer if it parses, a Boolean if it is true in any case or exactly false, and
         // otherwise a String with each \, replaced by Utils.LIST_SEPARATOR_DEFAULT. Example: 3,
         // on\, off, TRUE gives 3, a string, and true.
         String args = this.getProperty("args");
         if (StringUtil.isEmptyOrSpaces(args)) {
            return null;
         } else {
            return Arrays.stream(NON_ESCAPED_COMMA.split(args)).map(String::strip).map((s) -> {
               try {
                  return Integer.parseInt(s);
               } catch (NumberFormatException n) {
                  return !s.equalsIgnoreCase(Boolean.toString(true)) && !s.equals(Boolean.toString(false)) ? s.replaceAll("\\\\,", Utils.LIST_SEPARATOR_DEFAULT) : Boolean.parseBoolean(s);
               }
            }).toArray((size) -> {
               return new Object[size];
            });
         }
      });
      this.cleanupPattern = NullableLazyValue.create(() -> {
         // cleanup-mode=default takes precedence over cleanup-pattern. With neither set, the
         // pattern comes from the current product, not the target product.
         if (this.useDefaultCleanup()) {
            return DEFAULT_PROPERTY_CLEANUP_PATTERN;
         } else if (this.hasProperty("cleanup-pattern")) {
            try {
               // The pattern is XML-unescaped before compiling. An invalid regex reports PTY006
               // and yields null, which the value computation then turns into a null value.
               String regex = StringEscapeUtils.unescapeXml(this.getProperty("cleanup-pattern"));
               return Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
               this.addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY006, this));
               return null;
            }
         } else {
            ProductProfile product = this.currentProduct.getValue();
            return product.getPropertyCleanupPattern();
         }
      });
   }

   @Nullable
   public String getBundle() {
      return this.getProperty("bundle");
   }

   @Nullable
   public String getKey() {
      return this.getProperty("key");
   }

   @Nullable
   public Object[] getArgs() {
      return this.args.getValue();
   }

   /**
    * Capitalized form of the resolved value; the uncapitalized form comes from getOriginalValue.
    */
   @NotNull
   public String getValue() {
      return this.capitalizedPropertyValue.getValue();
   }

   /**
    * Returns an empty string when the value could not be resolved.
    */
   @NotNull
   public String getOriginalValue() {
      return Optional.ofNullable(this.propertyValue.getValue()).orElse("");
   }

   /**
    * Only the exact value "default" switches to DEFAULT_PROPERTY_CLEANUP_PATTERN.
    */
   public boolean useDefaultCleanup() {
      return "default".equals(this.getProperty("cleanup-mode"));
   }

   @Nullable
   public Pattern getCleanupPattern() {
      return this.cleanupPattern.getValue();
   }

   @Nullable
   public ProductProfile getTargetProduct() {
      return this.targetProduct.getValue();
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitProperty(this);
   }
}
