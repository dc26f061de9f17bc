/*
 * Downloads the bytes behind a URL once and keeps them for the life of the JVM in a static map
 * keyed by the exact URL string. Any failure, such as a malformed URL or an I/O error, returns
 * null, and because computeIfAbsent stores nothing when its function throws, a failed URL is not
 * cached.
 */
package nebula.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpUtils {
    private final static Map<String, byte[]> httpUrlCache = new ConcurrentHashMap<>();

    @Nullable
    public static byte[] retrieveHttpBytes(@NotNull String urlString) {
        try (InputStream data = new URL(urlString).openStream()) {
            return httpUrlCache.computeIfAbsent(urlString, WrapperUtil.wrapperThrowerFunction(s -> IOUtils.toByteArray(data)));
        } catch (Throwable t) {
            return null;
        }
    }
}
