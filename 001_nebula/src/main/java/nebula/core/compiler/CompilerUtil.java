package nebula.core.compiler;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Various util methods used across Compiler API.
 */
public class CompilerUtil {

	/**
	 * Returns, in encounter order, every filtered entry after the first one with the same criteria
	 * value: criteria a, b, a, a give the last two a entries.
	 */
	@NotNull
	public static <T> List<T> retrieveDupes(@NotNull Collection<T> fromWhere, @NotNull Function<T, Boolean> filter, @NotNull Function<T, String> criteria) {
		// The set is not thread-safe, so the stream must stay sequential.
		Set<String> dupeDetector = new HashSet<>();
		return fromWhere.stream().filter(filter::apply).filter(entry -> !dupeDetector.add(criteria.apply(entry))).collect(Collectors.toList());
	}

	/**
	 * Returns list consisting of unique values only, where criteria lambda is calculated to avoid duplicated values.
	 */
	@NotNull
	public static <T> List<T> distinct(@NotNull Collection<T> fromWhere, @NotNull Function<T, Boolean> filter, @NotNull Function<T, String> criteria) {
		return distinct(fromWhere.stream(), filter, criteria);
	}

	/**
	 * Puts values into dest and if already exists, passes the value to the reporter
	 */
	public static <K, V> void putUnique(@NotNull Map<K, V> dest, @NotNull K key, @NotNull V value, @NotNull Consumer<V> reporter) {
		// An existing value is kept. The reporter receives the new value that was rejected, not
		// the one already stored.
		if (dest.putIfAbsent(key, value) != null) {
			reporter.accept(value);
		}
	}

	/**
	 * Returns list consisting of unique values only, where criteria lambda is calculated to avoid duplicated values.
	 */
	@NotNull
	public static <T> List<T> distinct(@NotNull Stream<T> fromWhere, @NotNull Function<T, Boolean> filter, @NotNull Function<T, String> criteria) {
		// Keeps the first entry for each criteria value: criteria a, b, a give the first a and the
		// b.
		Set<String> dupeDetector = new HashSet<>();
		return fromWhere.filter(filter::apply).filter(entry -> dupeDetector.add(criteria.apply(entry))).collect(Collectors.toList());
	}

	/**
	 * The processor sees only the repeats, never the first occurrence of a criteria value.
	 */
	public static <T> void processDupes(@NotNull Collection<T> fromWhere, @NotNull Function<T, Boolean> filter, @NotNull Function<T, String> criteria, @NotNull Consumer<T> processor) {
		retrieveDupes(fromWhere, filter, criteria).forEach(processor);
	}


	/**
	 * Returns a resource from a class specified as resource root
	 * @param refClass 			a referential class to call class loader
	 * @param name              a resource name, if starts with '/' it is used as an absolute path, otherwise the
	 *                          package location of the referential class is used.
	 */
	@Nullable
	public static InputStream resourceStream(@NotNull Class refClass, @NotNull String name) {
		// Tries the name relative to refClass's package first, or as absolute when it starts with
		// '/'. If that fails, it retries from the classpath root.
		InputStream result = refClass.getResourceAsStream(name);
		return result == null ?
				refClass.getResourceAsStream("/" + name)
				: result;
	}

	/**
	 * Returns a resource stream from this class root
	 */
	@Nullable
	public static InputStream resourceStream(@NotNull String name) {
		return resourceStream(CompilerUtil.class, name);
	}

	/**
	 * Resolves physical resource within the compilation environment
	 * @param refClass 			a referential class to call class loader
	 * @param name              a relative path from within refClass root
	 */
	@Nullable
	public static URI resourceUrl(@NotNull Class refClass, @NotNull String name) throws URISyntaxException {
		// Same lookup order as resourceStream.
		URL result = refClass.getResource(name);
		if (result == null) {
			result = refClass.getResource("/" + name);
		}
		// toURI throws URISyntaxException when the URL is not a valid URI.
		return result == null ? null : result.toURI();
	}

	/**
	 * Resolves physical resource within the compilation environment, relative to this class
	 */
	@Nullable
	public static URI resourceUrl(@NotNull String name) throws URISyntaxException {
		return resourceUrl(CompilerUtil.class, name);
	}



}
