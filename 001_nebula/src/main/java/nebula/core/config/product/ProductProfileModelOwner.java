/*
 * Model owner for a product profile file; the product id is the file's base name and is used as
 * the key for both the root lookup and the variable cache. Tag names map to element classes
 * through CLASS_MAP. The variable map is built once per product id and read through the solution's
 * data cache. The include methods turn "element-id", "origin" and "from" attributes into the owner
 * whose element is being included.
 */
package nebula.core.config.product;

import com.intellij.openapi.util.Key;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the model owner for product profiles in the help system configuration.
 */
public class ProductProfileModelOwner extends ModelRootOwner<ProductProfile> {

  /**
   * Tags named "toc-element" become TocElement and "instance-profile" becomes ProductProfile;
   * other tags fall back to whatever the base owner provides.
   */
  private final static Map<String, ElementProvider> CLASS_MAP =
    Map.ofEntries(Map.entry("toc-element", (ElementProvider<XmlTag, TocElement>)TocElement::new),
                  Map.entry("instance-profile", (ElementProvider<XmlTag, ProductProfile>)ProductProfile::new));

  private final String productId;

  /**
   * Constructs a new ProductProfileModelOwner with the specified help module and file name.
   *
   * @param helpModule The help module.
   * @param fileName   The name of the file.
   */
  public ProductProfileModelOwner(@NotNull HelpModule helpModule, @NotNull String fileName) {
    super(helpModule, fileName);
    // The base name drops directory and extension, so "profiles/ab.xml" gives the product id "ab".
    productId = FilenameUtils.getBaseName(fileName);
  }

  @Override
  @NotNull
  public Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }

  @Override
  @NotNull
  public String getName() {
    ProductProfile root = getRoot();
    // "?" stands in for the name when the file has no root yet, so callers such as the "instance"
    // variables never get null.
    return root != null ? root.getName() : "?";
  }

  /**
   * Retrieves the product ID.
   *
   * @return The product ID.
   */
  public String getId() {
    return productId;
  }

  @Override
  @Nullable
  public ProductProfile getRoot() {
    return getRoot(productId);
  }

  @Override
  @NotNull
  public Map<String, InterpolationVariable> getGlobalVariables() {
    HelpSolution helpSolution = getHelpSolution();
    // The key is the fixed prefix joined directly to the product id, so each product has its own
    // cache entry.
    Key<Map<String, InterpolationVariable>> key = helpSolution.getDataCache().getUniqueKey("stardust.global.variables" + getId());
    return helpSolution.getDataCache().putData(() -> {
      // The module's own variables for this product come first; the entries put below replace any
      // variables of the same name.
      @NonNls Map<String, InterpolationVariable> result = getContainingModule().getVariables(getId());
      result.put("instance", new InterpolationVariable("instance", getName(), InterpolationVariable.Scope.GLOBAL, true));
      result.put("instance-lowercase", new InterpolationVariable("instance-lowercase", getName().toLowerCase(), InterpolationVariable.Scope.GLOBAL, true));
      result.put("currentId", new InterpolationVariable("currentId", getId(), InterpolationVariable.Scope.GLOBAL, false));
      // Evaluated per element: it returns the owning file's name without its extension, so an
      // element in "intro.topic" gives "intro".
      result.put("thisTopic", new InterpolationVariable("thisTopic", "", false) {
        @Override
        @Nullable
        public String getRawValue(@NotNull ModelBaseElement element) {
          return FilenameUtils.removeExtension(element.getOwner().getName());
        }
      });
      // Counts earlier siblings with the same tag name, so the third such sibling in a row gives
      // "2" and the first gives "0"; an element that is not a tag gives "".
      result.put("NUM", new InterpolationVariable("NUM", "", InterpolationVariable.Scope.GLOBAL, true) {
        @Override
        @Nullable
        public String getRawValue(@NotNull ModelBaseElement baseElement) {
          if (baseElement instanceof ModelTagElement tagElement) {
            final String name = tagElement.getElementName();
            int count = 0;
            for (ModelBaseElement sibling = tagElement.getPrevSibling(); sibling != null; sibling = sibling.getPrevSibling()) {
              if (sibling instanceof ModelTagElement siblingTag) {
                if (name.equals(siblingTag.getElementName())) {
                  count++;
                }
              }
            }
            return String.valueOf(count);
          }
          return "";
        }
      });
      result.put("instance-state", new InterpolationVariable("instance-state", "", InterpolationVariable.Scope.GLOBAL, false) {
        @Override
        @Nullable
        public String getRawValue(@NotNull ModelBaseElement element) {
          // Reads "status" from the root when evaluated, defaulting to "release", including when
          // the file has no root.
          return getRoot() != null ? getRoot().getRawProperty("status", "release") : "release";
        }
      });
      result.put("instance-version", new InterpolationVariable("instance-version", "", InterpolationVariable.Scope.GLOBAL, false) {
        @Override
        @Nullable
        public String getRawValue(@NotNull ModelBaseElement element) {
          // The version comes from the root's original declaration rather than the root itself;
          // with no root it is "".
          return getRoot() != null ? getRoot().getOriginalDeclaration().getRawProperty("version") : "";
        }
      });
      return result;
    }, key);
  }

  @Override
  @Nullable
  public String getIncludeElementKey(@NotNull XmlTag element) {
    return element.getAttributeValue("element-id");
  }

  @Override
  @Nullable
  public ModelRootOwner<?> getIncludeSource(@NotNull XmlTag element) {
    final String origin = element.getAttributeValue("origin");
    // An "origin" attribute selects the module by name; without it, the module containing the tag
    // is used.
    @Nullable HelpModule module = origin == null ? getHelpSolution().fromPsiElement(element) : getHelpSolution().getHelpModuleByName(origin);
    if (module == null) return null;
    String productName = element.getAttributeValue("from");
    // An include from this same module and the same product file resolves to this owner, so no
    // second lookup is made.
    if (module.equals(getHelpModule()) && productId.equals(FilenameUtils.getBaseName(productName))) {
      return this;
    }
    // Otherwise the product is looked up by file name in that module, and the result is its owner,
    // or null if none is found.
    return Optional.ofNullable(module.getProductByFilename(productName)).map(ModelBaseElement::getOwner).orElse(null);
  }

  @Override
  @Nullable
  public String getIncludeSourceKey(@NotNull XmlTag element) {
    // Only "include" tags have a source key; for any other tag this returns null.
    return element.getName().equals("include") ? element.getAttributeValue("from") : null;
  }

  @Override
  @NotNull
  public Collection<HelpModule> getInferredOrigins(@NotNull XmlTag element) {
    ArrayList<HelpModule> modules = new ArrayList<>();
    HelpSolution helpSolution = getHelpSolution();
    ContainerUtil.addIfNotNull(modules, helpSolution.fromPsiElement(element));
    // The tag's "id" is looked up as a topic in the current product's TOC; when it is found, the
    // TOC element's "origin" module is added after the tag's own module.
    ModelTagElement tocElement = helpSolution.getCurrentProduct().findTocByTopic(element.getAttributeValue("id"));
    if (tocElement != null) {
      ContainerUtil.addIfNotNull(modules, helpSolution.getHelpModuleByName(tocElement.getProperty("origin")));
    }
    return modules;
  }
}
