/*
 * Contract for a named variable whose value may depend on a product profile. By default, a
 * variable has string type, counts as a declaration and has no PSI reference.
 */
package nebula.core.config.variables;

import com.intellij.psi.PsiElement;

import java.util.regex.Pattern;

import nebula.core.config.product.ProductProfile;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variable element in map
 */
public interface Variable {

  @NonNls String TYPE_XPATH = "xpath";

  @NonNls String TYPE_STRING = "string";

  @NonNls String MARKER = "%";

  /**
   * MARKER followed by this prefix marks a literal reference, which is not interpolated.
   */
  @NonNls String LITERAL_PREFIX = "\\";

  /**
   * Matches the start of a literal variable reference ('%\\')
   */
  Pattern INLINE_VAR = Pattern.compile(MARKER + "\\" + LITERAL_PREFIX);

  /**
   * Variable name
   */
  @NotNull String name();

  /**
   * The profile may be null, and so may the result.
   */
  @Nullable String value(@Nullable ProductProfile product);

  default @NotNull String type() {
    return TYPE_STRING;
  }

  default boolean isDeclaration() {
    return true;
  }

  default PsiElement getReference() {
    return null;
  }
}
