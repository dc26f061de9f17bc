package nebula.core.config.variables;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nebula.core.config.product.ProductProfile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains utilities for handling %VAR% references in variable values
 */
public class ValueUtils {

  /**
   * Reluctant match, so "%a% and %b%" yields "a" and "b" as two references. A name starts with a
   * letter or a backslash.
   */
  public static final Pattern VAR_MATCHER = Pattern.compile("%([\\\\a-zA-Z][a-zA-Z0-9\\-_.,]*?)%");

  public static boolean hasVariableReferences(@Nullable String s) {
    return s != null && VAR_MATCHER.matcher(s).find();
  }

  /**
   * A null string or a null profile returns the string without interpolating. Interpolation
   * errors are recorded on the given profile.
   */
  public static @Nullable String use(@Nullable String s, @Nullable ProductProfile context) {
    if (s == null || context == null) return s;
    return context.interpolateString(s).unwrapErrors(context::addError);
  }

  public static @NotNull List<VariableInfo> getVariableNames(@NotNull String src) {
    List<VariableInfo> result = new ArrayList<>();
    Matcher matcher = VAR_MATCHER.matcher(src);
    while (matcher.find()) {
      String variableName = matcher.group(1);
      // Names starting with a backslash are literal escapes, not references. location is the index
      // after the opening %, so "Hi %user%" gives 4.
      if (!variableName.startsWith("\\")) {
        result.add(new VariableInfo(matcher.start(1), variableName.strip()));
      }
    }
    return result;
  }

  /**
   * Variable name plus its index in the source string
   */
  public static class VariableInfo {
    public final int location;
    public final String name;

    public VariableInfo(int location, String name) {
      this.location = location;
      this.name = name;
    }
  }
}
