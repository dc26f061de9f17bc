package nebula.core.config.platforms;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a platform description in the model.
 */
public class Platform extends ModelTagElement {
  @NonNls public static final String PLATFORM = "platform";
  @NonNls public static final String PRIMARY = "primary";
  @NonNls public static final String SECONDARY = "secondary";
  @NonNls public static final String DIRECTORY_SEPARATOR = "directory-separator";
  @NonNls public static final String DELIMITER = "delimiter";
  @NonNls public static final String MAPPINGS = "mappings";

  /**
   * Returns a factory for creating Platform instances.
   *
   * @return The ElementProvider for Platform.
   */
  public static ModelRootOwner.ElementProvider<XmlTag, Platform> factory() {
    return Platform::new;
  }

  /**
   * Constructs a new Platform object.
   *
   * @param owner       The model root owner.
   * @param parent      The parent model tag element.
   * @param productName The name of the product.
   * @param baseElement The base XML tag.
   */
  public Platform(@NotNull ModelRootOwner owner,
                  @Nullable ModelTagElement parent,
                  @Nullable String productName,
                  @NotNull XmlTag baseElement) {
    super(owner, parent, productName, baseElement);
  }

  /**
   * Returns the list of keymaps associated with this platform.
   *
   * @return The list of UseKeymaps.
   */
  @NotNull
  public List<UseKeymaps> getKeymaps() {
    // Keeps only UseKeymaps children, in document order, and builds a new mutable list on every
    // call.
    return getChildElementsAsList().stream()
      .filter(x -> x instanceof UseKeymaps)
      .map(x -> (UseKeymaps)x)
      .collect(Collectors.toList());
  }

  /**
   * Returns the list of prefixes associated with this platform.
   *
   * @return The list of Prefix objects.
   */
  @NotNull
  public List<Prefix> getPrefixes() {
    // Same filtering as getKeymaps but for Prefix children; other child types are skipped.
    return getChildElementsAsList().stream()
      .filter(Prefix.class::isInstance)
      .map(x -> (Prefix)x)
      .collect(Collectors.toList());
  }

  /**
   * Returns the directory separator for this platform.
   *
   * @return The directory separator text, or null if not defined.
   */
  @Nullable
  public String getDirectorySeparator() {
    // Only the first directory-separator child counts, and later duplicates are ignored. Returns
    // null when there is none.
    return getChildElementsByName(DIRECTORY_SEPARATOR).stream()
      .findFirst()
      .map(ModelBaseElement::getTextContent)
      .orElse(null);
  }

  /**
   * Returns the source directory for this platform.
   *
   * @return The source directory path, or null if not defined.
   */
  @Nullable
  public String getSrc() {
    // Reads the raw text, unlike the separator and delimiter getters, which use getTextContent.
    return getChildElementsByName("src").stream()
      .findFirst()
      .map(ModelTagElement::getRawTextContent)
      .orElse(null);
  }

  /**
   * Returns the delimiter for this platform.
   *
   * @return The delimiter text, or null if not defined.
   */
  @Nullable
  public String getDelimiter() {
    return getChildElementsByName(DELIMITER).stream().findFirst()
      .map(ModelBaseElement::getTextContent)
      .orElse(null);
  }

  /**
   * Returns the set of mappings for this platform, where each mapping consists of a pattern and a replacement string.
   *
   * @return A set of pairs containing the pattern and its corresponding replacement.
   */
  public Set<Pair<Pattern, String>> getMappings() {
    // Text is split into entries on ";", and each entry is split at its first ":". For example,
    // "Ctrl:Cmd" matches "ctrl" in any case and yields "Cmd". "Alt" alone maps to itself.
    return getChildElementsByName(MAPPINGS).stream()
      .flatMap(v -> Utils.splitToNameStream(v.getTextContent(), ";"))
      .map(s -> {
        // The limit of 2 keeps later colons in the replacement: "a:b:c" gives "a" and "b:c".
        final String[] parts = s.split(":", 2);
        // The key is quoted, so regex characters in it match literally. Backslashes are doubled,
        // the escaping a Matcher replacement string needs for a literal backslash.
        return parts.length == 0 ? null : new Pair<>(Pattern.compile("(?i)" + Pattern.quote(parts[0])),
                                                     (parts.length > 1 ? parts[1] : parts[0]).replace("\\", "\\\\"));
      })
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
  }

  /**
   * Accepts a visitor to visit this model element.
   *
   * @param visitor The visitor to accept.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    // Only a PlatformsVisitor gets visitPlatform. Any other visitor sees this as a plain tag
    // element.
    if (visitor instanceof PlatformsModelOwner.PlatformsVisitor platformsVisitor) {
      platformsVisitor.visitPlatform(this);
    }
    else {
      visitor.visitTagElement(this);
    }
  }
}
