// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Supplier;

/** A message bundle loaded from the classpath of the subclass, by its base name. */
public class DynamicBundle extends BundleBase {
  private final String pathToBundle;
  private volatile ResourceBundle bundle;

  public DynamicBundle(String pathToBundle) { this.pathToBundle = pathToBundle; }

  public ResourceBundle getResourceBundle() {
    if (bundle == null) bundle = ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), getClass().getClassLoader());
    return bundle;
  }

  public String getMessage(String key, Object... params) { return format(getResourceBundle().getString(key), params); }

  public Supplier<String> getLazyMessage(String key, Object... params) { return () -> getMessage(key, params); }
}
