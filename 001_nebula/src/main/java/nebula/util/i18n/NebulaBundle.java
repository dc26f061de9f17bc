/*
 * Serves localized strings from the i18n.NebulaBundle resource bundle through one shared static
 * DynamicBundle instance; message resolves a key with its parameters at once, while messagePointer
 * defers the lookup.
 */
package nebula.util.i18n;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class NebulaBundle extends DynamicBundle {
    private static final String BUNDLE = "i18n.NebulaBundle";

    private static final NebulaBundle INSTANCE = new NebulaBundle();

    public NebulaBundle() {
        super(BUNDLE);
    }

    @NotNull
    @Nls
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        return INSTANCE.getMessage(key, params);
    }

    @NotNull
    public static Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        // Unlike message, this returns a Supplier that resolves the text when it is read, not at
        // this call.
        return INSTANCE.getLazyMessage(key, params);
    }
}
