/*
 * Models the inline shortcut tag, which turns the action id in the key attribute into a key
 * combination read from a product keymap. Lazy values created in initializeCustomFieldsAndValidate
 * form a chain: the target product (from-keymap-of, or else the element's own product) gives a
 * keymap, the keymap gives the action, and the action plus an optional force-layout gives the
 * default shortcut text. A second chain takes the element's own product to per-platform regex
 * mappings that rewrite a key string. Problems are recorded with addError as each value is
 * computed.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.writerside.nebula.keymaps.IAction;
import com.intellij.writerside.nebula.keymaps.IKeymapModel;
import com.intellij.writerside.nebula.keymaps.ILayout;
import com.intellij.writerside.nebula.keymaps.IShortcut;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpSolution;
import nebula.util.NullableLazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Shortcut extends ModelTagElement {
  public static @NonNls final String SHORTCUT = "shortcut";

  public static @NonNls final String FROM_KEYMAP_OF = "from-keymap-of";

  public static @NonNls final String KEY = "key";

  public static @NonNls final String FORCE_LAYOUT = "force-layout";

  private NullableLazyValue<ProductProfile> targetProduct;

  private NullableLazyValue<ProductProfile> originalProduct;

  private NullableLazyValue<IKeymapModel> targetProductKeymap;

  private NullableLazyValue<Map<String, Set<Pair<Pattern, String>>>> originalProductMappings;

  private NullableLazyValue<IAction> action;

  private NullableLazyValue<String> defaultShortcut;

  private NullableLazyValue<String> shortcutId;

  public Shortcut(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    return true;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  /**
   * Each pattern is applied to the output of the previous one, in the set's iteration order, so
   * overlapping patterns can give different results; for example, a mapping from Ctrl to Cmd turns
   * "Ctrl+C" into "Cmd+C".
   */
  public static @NotNull String getShortcutWithReplacements(@NotNull String key, @NotNull Set<Pair<Pattern, String>> mappings) {
    for (Pair<Pattern, String> mapping : mappings) {
      Matcher matcher = mapping.first.matcher(key);
      key = matcher.replaceAll(mapping.second);
    }
    return key;
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    targetProduct = NullableLazyValue.create(() -> {
      String targetProductKey = getTargetProductKey();
      // A blank product key yields null without recording a problem.
      if (StringUtil.isEmptyOrSpaces(targetProductKey)) {
        return null;
      }
      return getContainingModule().getSolution().getProductById(targetProductKey);
    });

    originalProduct = NullableLazyValue.create(() -> {
      String originalProductKey = getOriginalProductKey();
      if (StringUtil.isEmptyOrSpaces(originalProductKey)) {
        return null;
      }
      return getContainingModule().getSolution().getProductById(originalProductKey);
    });

    // Null when there is no target product; a keymap that exists may still be empty, which the
    // action lookup checks.
    targetProductKeymap = NullableLazyValue.create(() -> Optional.<ProductProfile>ofNullable(getTargetProduct())
      .map(ProductProfile::getProductKeymap).orElse(null));

    action = NullableLazyValue.create(() -> {
      if (getKey() == null) {
        return null;
      }

      IKeymapModel targetProductKeymap = getTargetProductKeymap();
      // SCT004 covers both a missing keymap and an empty keymap of the target product.
      if (targetProductKeymap == null || targetProductKeymap.isEmpty()) {
        addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT004, this, getTargetProductKey()));
        return null;
      }

      // This can still be null when the keymap has no such action, and defaultShortcut then falls
      // back to the tag's text.
      return targetProductKeymap.findActionById(getKey());
    });

    originalProductMappings = NullableLazyValue.create(() -> {
      if (getOriginalProduct() == null) {
        return null;
      }
      return getOriginalProduct().getHelpModule().getPlatforms().getShortcutMappings(getOriginalProductKey());
    });

    shortcutId = NullableLazyValue.create(this::getKey);

    defaultShortcut = NullableLazyValue.create(() -> {
      IAction action = getAction();
      if (action != null) {
        String targetLayout = getTargetLayout();
        // A non-blank force-layout switches to reading the shortcuts of that single layout.
        boolean hasForceLayout = !StringUtil.isEmptyOrSpaces(targetLayout);
        ProductProfile targetProduct = getTargetProduct();
        if (hasForceLayout) {
          // look the action up again in the cached keymap to read the forced layout
          HelpSolution solution = targetProduct.getHelpModule().getSolution();
          IKeymapModel productKeymap = solution.getCacheStorage().keymap.getOrLoadItem(targetProduct);
          IAction actionById = null;
          ILayout layout = null;
          if (productKeymap != null) {
            actionById = productKeymap.findActionById(action.getId());
            layout = productKeymap.getLayouts().get(targetLayout);
          }
          // An unknown layout name, or no cached keymap, records SCT009 and gives null, which
          // getDefaultShortcut shows as N/A.
          if (layout == null) {
            addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT009, this, targetLayout));
            return null;
          }
          List<IShortcut> shortcutsForLayout = actionById.getShortcutsForLayout(targetLayout);
          if (shortcutsForLayout.isEmpty()) {
            addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT002, this, getKey(), targetLayout));
            // The layout exists but binds nothing for this action, so SCT002 is recorded with the
            // key and layout and the literal N/A is returned.
            return "N/A";
          }
          return shortcutsForLayout.get(0).getKeys();
        }

        List<IShortcut> shortcuts = action.getShortcuts();
        // Without a forced layout, the action's first shortcut is used, and an action with no
        // shortcuts gives N/A without an error.
        return shortcuts.isEmpty() ? "N/A" : shortcuts.get(0).getKeys();
      }

      String textContent = getTextContent();
      // When no action is resolved, hand-written text inside the tag is used as is but is still
      // recorded as SCT001.
      if (!StringUtil.isEmptyOrSpaces(textContent)) {
        addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT001, this, textContent));
        return textContent;
      }

      // With neither an action nor text, SCT005 is recorded with the target product and key, and
      // the result is null.
      addError(RuntimeProblem.fromTemplate(ProblemId.Shortcut.SCT005, this, getTargetProductKey(), getKey()));
      return null;
    });
  }

  public boolean isFromOtherProduct() {
    // True when from-keymap-of names a product other than the element's own; without that
    // attribute both keys come from the element's product key.
    return !getOriginalProductKey().equals(getTargetProductKey());
  }

  public @Nullable String getKey() {
    return getProperty(KEY);
  }

  public @Nullable String getTargetProductKey() {
    // The from-keymap-of attribute takes precedence over the element's own product key.
    return hasProperty(FROM_KEYMAP_OF) ? getProperty(FROM_KEYMAP_OF) : getProductKey();
  }

  /**
   * Target product key can be invalid or NULL,
   * but in case of valid {@link ProductProfile} keymap can be invalid (no keymap) or empty
   */
  public @Nullable ProductProfile getTargetProduct() {
    return targetProduct.getValue();
  }

  public @Nullable IKeymapModel getTargetProductKeymap() {
    return targetProductKeymap.getValue();
  }

  public @Nullable String getOriginalProductKey() {
    return getProductKey();
  }

  public @Nullable ProductProfile getOriginalProduct() {
    return originalProduct.getValue();
  }

  public @Nullable IAction getAction() {
    return action.getValue();
  }

  public @Nullable String getTargetLayout() {
    return getProperty(FORCE_LAYOUT);
  }

  public boolean isSingleShortcut() {
    // no keymap action found or layout is forced
    return getAction() == null || hasProperty(FORCE_LAYOUT);
  }

  public @NotNull String getDefaultShortcut() {
    // A null from the lazy value, as after SCT005 or SCT009, becomes the same N/A text used for
    // unbound actions.
    String defaultShortcutValue = defaultShortcut.getValue();
    return defaultShortcutValue == null ? "N/A" : defaultShortcutValue;
  }

  public @Nullable Map<String, Set<Pair<Pattern, String>>> getOriginalProductMappings() {
    return originalProductMappings.getValue();
  }

  public @Nullable String getShortcutWithReplacements(@Nullable String key, @Nullable String platform) {
    if (key == null || platform == null || getOriginalProductMappings() == null) {
      // no mappings for the original product or no original product
      return null;
    }

    // An unknown platform maps to an empty set, so the key comes back unchanged rather than null.
    return getShortcutWithReplacements(key, getOriginalProductMappings().getOrDefault(platform, Collections.emptySet()));
  }

  public boolean isHardcoded() {
    // This forces the action lookup, so calling it may record SCT004.
    return action.getValue() == null;
  }

  public String getShortcutId() {
    return shortcutId.getValue();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitShortcut(this);
  }
}
