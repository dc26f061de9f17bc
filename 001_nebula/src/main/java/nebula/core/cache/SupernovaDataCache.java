/*
 * Keeps values in a concurrent map keyed by Key, on top of the name-to-Key map from
 * NebulaDataCache. Both putData forms keep the first value stored for a key. dispose() empties
 * both maps and marks the cache disposed.
 */
package nebula.core.cache;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SupernovaDataCache extends NebulaDataCache {

	protected final Map<Key<?>, Object> ourValues = new ConcurrentHashMap<>(65535, 0.9f, Runtime.getRuntime().availableProcessors());

	private boolean myIsDisposed = false;

	@Nullable
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getData(@NotNull Key<T> key) {
		return (T) ourValues.get(key);
	}

	@Nullable
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getData(@NotNull String name) {
		// A name never registered gives null without creating a Key.
		return ourKeys.containsKey(name) ? (T) ourValues.get(ourKeys.get(name)) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T putData(@NotNull Key<T> key, @Nullable T value) {
		// A later put for the same key returns the stored value and ignores the new one; a null
		// value stores nothing, since computeIfAbsent records no mapping for null.
		return (T) ourValues.computeIfAbsent(key, (k) -> value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T putData(@NotNull Supplier<T> supplier, @NotNull Key<T> key) {
		// The supplier runs only when the key has no value yet.
		return (T) ourValues.computeIfAbsent(key, (k) -> supplier.get());
	}

	@Override
	public <T> boolean valueExists(@NotNull Key<T> key) {
		return ourValues.containsKey(key);
	}

	public void dispose() {
		ourKeys.clear();
		ourValues.clear();
		myIsDisposed = true;
	}
}
