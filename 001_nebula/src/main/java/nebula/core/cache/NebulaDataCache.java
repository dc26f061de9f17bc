/*
 * Defines a value cache whose entries are addressed by IntelliJ Key objects, with string-name
 * overloads that turn each name into one shared Key through ourKeys. Storing and reading values is
 * left to subclasses. getUniqueKey returns the same Key for a name until clear() empties the name
 * map, after which the name maps to a new Key.
 */
package nebula.core.cache;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NebulaDataCache {

	protected final Map<String, Key<?>> ourKeys = new ConcurrentHashMap<>(65535, 0.9f, Runtime.getRuntime().availableProcessors());

	public abstract <T> T putData(@NotNull Key<T> key, @Nullable T value);

	public final <T> T putData(@NotNull String name, @Nullable T value) {
		return putData(getUniqueKey(name), value);
	}

	public abstract <T> T putData(@NotNull Supplier<T> supplier, @NotNull Key<T> key);

	public final <T> T putData(@NotNull Supplier<T> supplier, @NotNull String name) {
		return putData(supplier, getUniqueKey(name));
	}

	@NotNull
	public final <T> Key<T> getUniqueKey(@NotNull String name) {
		// computeIfAbsent creates the Key at most once per name; the cast is unchecked, so one
		// name used with two value types yields the same Key for both.
		return (Key<T>) ourKeys.computeIfAbsent(name, Key::create);
	}

	@Nullable
	public abstract <T> T getData(@NotNull Key<T> key);

	@Nullable
	public abstract <T> T getData(@NotNull String name);

	public abstract <T> boolean valueExists(@NotNull Key<T> key);

	public void clear() {
		ourKeys.clear();
	}

}
