/*
 * Describes where a file is allowed to be: anywhere beneath a directory (recursive, the default)
 * or directly inside it (flat). Instances come from of, and the chainable recursive() and flat()
 * setters change the same object in place and clear the cached predicate.
 */
package nebula.core.project;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathRequirement {

    private final VirtualFile path;
    private boolean recursive = true;
    private Predicate<VirtualFile> virtualFilePredicate;

    private PathRequirement(@NotNull VirtualFile path) {
        this.path = path;
    }

    @Nullable
    public static PathRequirement of (@Nullable VirtualFile path) {
        // A null directory yields a null requirement, so callers must check the result before
        // using it.
        return path == null ? null : new PathRequirement(path);
    }

    @NotNull
    public VirtualFile getPath() {
        return path;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + ": " + getPath() + (isRecursive() ? "" : "[flat]");
    }

    public boolean isRecursive() { return recursive; }

    public PathRequirement recursive() {
        recursive = true;
        virtualFilePredicate = null;
        return this;
    }

    @NotNull
    public Predicate<VirtualFile> getVirtualFilePredicate() {
        if (virtualFilePredicate == null) {
            // Recursive mode uses strict ancestry, so the directory itself never matches; flat
            // mode compares the parent. For path /docs, /docs/sub/a.md matches only when
            // recursive, while /docs/a.md matches in both modes.
            virtualFilePredicate = testFile -> recursive
                    ? VfsUtil.isAncestor(path, testFile, true)
                    : path.equals(testFile.getParent());
        }
        return virtualFilePredicate;
    }

    public PathRequirement flat() {
        recursive = false;
        virtualFilePredicate = null;
        return this;
    }
}
