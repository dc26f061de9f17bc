/*
 * Hands out element ids of the form "prefix_counter", with one prefix and one counter per file
 * key. The key is the owner's container file name, or the owner's name when there is no file. A
 * prefix comes from the stable prefix computer when it gives one; otherwise it is the hex form of
 * a random int not drawn before. Counters start at 1. The reset methods clear prefixes, counters
 * and used randoms, so ids given after a reset may repeat earlier ones.
 */
package nebula.core.model;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nebula.core.content.article.Article;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Gives ids of the form "prefix_counter": a random (or stable) hex prefix per file
 * and a per-file counter.
 */
@Service
public final class RandomIdProvider {
    @NonNls
    public static final String PROVIDE_ID_LOG_TEMPLATE = "{0}: provideIdFor for {1}, {2} -> {3}";
    @NonNls
    private static final Logger LOG = Logger.getInstance(RandomIdProvider.class);

    /**
     * Default computer that returns null for every key, so every prefix is random.
     */
    private static final StablePrefixComputer NOTHING_IS_STABLE = __ -> null;
    /**
     * Once more than 100,000,000 random prefixes have been recorded, the provider resets itself.
     */
    private static final int MAX_SIZE = 100 * 1000 * 1000;
    /**
     * Holds the random ints already used as prefixes; since a TreeSet is not thread-safe, it is
     * only touched inside synchronized methods.
     */
    private final Set<Integer> myAlreadyUsedRandoms = new TreeSet<>();
    private final Map<String, String> myFilePrefixes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> myPerFileCounters = new ConcurrentHashMap<>();

    @NotNull private StablePrefixComputer myStablePrefixComputer = NOTHING_IS_STABLE;
    private Random random = new Random();
    /**
     * Counts ids across resets, since the reset methods leave it alone; it is only shown by
     * toString.
     */
    private int myTotalIds;

    public static RandomIdProvider getInstance() {
        return ApplicationManager.getApplication().getService(RandomIdProvider.class);
    }

    public String provideIdFor(@NotNull ModelBaseElement<?> element) {
        var key = getKey(element);
        // computeIfAbsent on the concurrent map gives each key exactly one prefix even when
        // elements of the same file get ids at the same time. For example, the first and second
        // elements of a file whose prefix is "3f2a" get "3f2a_1" and "3f2a_2".
        String prefix = myFilePrefixes.computeIfAbsent(key, this::nextUniquePrefix);
        int counter = myPerFileCounters.computeIfAbsent(key, __ -> new AtomicInteger()).incrementAndGet();
        String result = prefix + "_" + counter;
        synchronized (this) {
            myTotalIds++;
        }
        if (LOG.isDebugEnabled()) {
            var containerFile = element.getOwner().getContainerFile();
            @NonNls String fromFile = containerFile == null
                    ? "<null>"
                    : containerFile.getName();
            LOG.debug(MessageFormat.format(PROVIDE_ID_LOG_TEMPLATE, this, fromFile, element, result));
        }
        return result;
    }

    /**
     * Keys use the bare file name, so files with the same name in different folders share a prefix
     * and a counter.
     */
    private static String getKey(@NotNull ModelBaseElement<?> element) {
        var vFile = element.getOwner().getContainerFile();
        return vFile != null
                ? vFile.getName()
                : element.getOwner().getName();
    }

    /**
     * Returns pattern which should be able to find some id attribute belonging to a given article
     * @param article an article to test
     * @return pattern expecting some id from first group
     */
    @TestOnly
    public Pattern getIdPatternForArticle(@NotNull Article article) {
        var root = article.getRoot();
        assert root != null;
        String key = getKey(root);
        // Creates the prefix if the file has none yet, just as provideIdFor would, so the pattern
        // also matches ids given out later.
        String prefix = myFilePrefixes.computeIfAbsent(key, this::nextUniquePrefix);
        String pre = Pattern.quote(prefix);
        return Pattern.compile("id=\"" + pre + "_(\\d+)\"");
    }

    private synchronized String nextUniquePrefix(String key) {
        String stable = myStablePrefixComputer.computeFor(key);
        if (stable != null)
            return stable;
        // Up to 100 draws look for an unused int; the value of the last draw is taken even if
        // already used, and an error is logged.
        int attempt = 100;
        do {
            int next = random.nextInt();
            if (--attempt <= 0 || !myAlreadyUsedRandoms.contains(next)) {
                if (attempt <= 0)
                    LOG.error("Cannot find unused id after many attempts, size: " + myAlreadyUsedRandoms.size());
                myAlreadyUsedRandoms.add(next);
                if (myAlreadyUsedRandoms.size() > MAX_SIZE) {
                    LOG.error("Required hard reset, client has to reset me between generation sessions");
                    resetRandomly();
                }
                return Integer.toHexString(next);
            }
        } while (true);
    }

    public synchronized void resetRandomly() {
        int newSeed = random.nextInt();
        resetWithNewSeed(newSeed, null);
    }

    @TestOnly
    public synchronized void resetWithNewSeed(int newSeed, @Nullable StablePrefixComputer stablePrefixComputer) {
        if (LOG.isDebugEnabled())
            LOG.debug(this + ": resetWithNewSeed: " + newSeed);
        // The same seed, the same stable computer and the same order of first requests per key
        // reproduce the same prefixes.
        random = new Random(newSeed);
        myAlreadyUsedRandoms.clear();
        myPerFileCounters.clear();
        myFilePrefixes.clear();
        myStablePrefixComputer = stablePrefixComputer == null ? NOTHING_IS_STABLE : stablePrefixComputer;
    }

    @Override
    public @NonNls String toString() {
        return "RandomIdProvider@" + Integer.toHexString(System.identityHashCode(this))
                + ", total ids: " + myTotalIds + " for " + myPerFileCounters.size() + " files";
    }

    public interface StablePrefixComputer {
        @Nullable
        String computeFor(@NotNull String fileKey);
    }
}
