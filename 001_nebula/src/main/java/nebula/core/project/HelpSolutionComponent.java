package nebula.core.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import nebula.core.config.product.ProductProfile;
import nebula.util.LazyValue;
import nebula.util.ReadActionHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class representing a solution component for a project.
 * Implements interface {@link Disposable}.
 */
public abstract class HelpSolutionComponent extends UserDataHolderBase implements Disposable {
    /**
     * A lazy value representing a list of excluded roots.
     */
    private final LazyValue<List<VirtualFile>> excludedRoots;

    /**
     * Constructor initialize lazy value {@link #excludedRoots}
     * @see #excludedRoots
     */
    HelpSolutionComponent() {
        // Deferred because getIdeaProject is abstract and subclass state is not yet set while this
        // constructor runs. Computed once on first use and not refreshed afterwards.
        this.excludedRoots = LazyValue.create(() ->
                Arrays.stream(ModuleManager.getInstance(getIdeaProject()).getModules())
                        .flatMap(m -> Arrays.stream(ModuleRootManager.getInstance(m).getExcludeRoots())).toList());
    }

    /**
     * Logger.
     */
    protected static final Logger LOG = Logger.getInstance(HelpSolutionComponent.class);

    /**
     * Flag indicating whether the instance has been disposed.
     */
    private final AtomicBoolean myIsDisposed = new AtomicBoolean(false);

    /**
     * Checks if the instance has been disposed.
     *
     * @return True if the instance has been disposed, false otherwise.
     */
    public boolean isDisposed() {
        return myIsDisposed.get();
    }

    /**
     * Disposes the instance.
     */
    @Override
    public void dispose() {
        // A second dispose is logged as an error but does not throw; the flag stays set.
        if (myIsDisposed.get()) {
            LOG.error("Instance has been already disposed: " + this);
        }
        myIsDisposed.set(true);
    }

    /**
     * Checks if the given object is equal to this instance.
     * Two instances are considered equal if they share the same class and roots.
     *
     * @param o The object to compare with this instance.
     * @return True if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HelpSolutionComponent that = (HelpSolutionComponent) o;
        // Equality depends only on the concrete class and the root, matching hashCode.
        return getRoot().equals(that.getRoot());
    }

    /**
     * Calculates the hash code of the solution component.
     *
     * @return The hash code of the solution component.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getRoot());
    }

    /**
     * Checks if the solution component is valid.
     *
     * @return True if the solution component is valid, false otherwise.
     */
    public abstract boolean isValid();

    /**
     * Prints a debug message.
     *
     * @param message The message to print.
     */
    protected static void debug(@NonNls @NotNull String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
    }

    /**
     * Gets a list of product profiles.
     *
     * @return A list of product profiles.
     */
    @NotNull
    public abstract List<ProductProfile> productList();

    /**
     * Gets the root virtual file of the solution component.
     *
     * @return The root virtual file.
     */
    @NotNull
    public abstract VirtualFile getRoot();

    /**
     * Gets the product profile by its ID.
     *
     * @param id The ID of the product profile.
     * @return The product profile, or null if not found.
     */
    @Nullable
    public abstract ProductProfile getProductById(@Nullable String id);

    /**
     * Gets the IntelliJ project associated with the solution component.
     *
     * @return The IntelliJ project.
     */
    @NotNull
    public abstract Project getIdeaProject();

    /**
     * Gets the name of the solution component.
     *
     * @return The name of the solution component.
     */
    @NotNull
    public abstract String getName();

    /**
     * Gets the search scope for the solution component.
     *
     * @return The search scope.
     */
    @NotNull
    public abstract GlobalSearchScope getSearchScope();

    /**
     * Converts a virtual file to a PsiFile.
     *
     * @param file The virtual file.
     * @return The PsiFile corresponding to the virtual file, or null if not found.
     */
    @Nullable
    public PsiFile psiFileFromVirtual(@Nullable VirtualFile file) {
        // Invalid files give null instead of being passed to PsiManager.
        return (file == null || !file.isValid()) ? null : PsiManager.getInstance(getIdeaProject()).findFile(file);
    }

    /**
     * Finds a virtual file with the specified name in the project.
     *
     * @param name The name of the file to find.
     * @return The virtual file with the specified name, or null if not found.
     */
    @Nullable
    public VirtualFile findFile(@Nullable String name, Set<PathRequirement> pathRequirement) {
        if (name == null) {
            return null;
        }

        // An empty requirement set can match nothing, so neither the index nor the scan is tried.
        if (pathRequirement.isEmpty()) {
            return null;
        }

        // The index is consulted only for one or two requirements; larger sets go straight to the
        // brute-force scan.
        final boolean tryIndex = pathRequirement.size() <= 2;

        if (tryIndex) {
            final @Nullable VirtualFile resultUsingIndex = findFileUsingIndex(name, pathRequirement);
            if (resultUsingIndex != null) {
                return resultUsingIndex;
            }
        }

        // let's try brute-force
        final List<VirtualFile> bruteForceResult = findFiles(name, false, pathRequirement);

        if (bruteForceResult.isEmpty()) {
            return null;
        }

        // Logged only when the index was consulted, so a hit here means the index lookup and the
        // scan disagreed.
        if (tryIndex) {
            LOG.warn(this + ": findFile: " + name + ", NOTHING found in FilenameIndex, while brute force have found: " + bruteForceResult);
        }

        // The first hit follows requirement iteration order, then visit order within that
        // requirement.
        return bruteForceResult.get(0);
    }

    private @Nullable VirtualFile findFileUsingIndex(@NotNull String name, @NotNull Set<PathRequirement> pathRequirement) {
        final Predicate<VirtualFile> underOneOfPaths = switch (pathRequirement.size()) {
            case 0 -> null;
            case 1 -> ContainerUtil.getFirstItem(pathRequirement).getVirtualFilePredicate();
            default -> {
                final List<Predicate<VirtualFile>> predicates = ContainerUtil.map(pathRequirement, PathRequirement::getVirtualFilePredicate);
                // Seeded with an always-false predicate and joined with or, so a file matches if
                // any requirement accepts it. For example, with A recursive and B flat, a match is
                // any file under A or directly inside B.
                yield predicates.stream().reduce((VirtualFile f) -> false, Predicate::or);
            }
        };

        if (underOneOfPaths == null) {
            return null;
        }

        final Collection<VirtualFile> files = ReadActionHelper.wrapperSlowOperationKnownIssue
                (() -> FilenameIndex.getVirtualFilesByName(
                        name,
                        getSearchScope()
                ));

        if (files.isEmpty()) {
            return null;
        }

        // The exclusion test is skipped when there are no excluded roots. Otherwise it runs before
        // the path check.
        final Predicate<VirtualFile> actualCheck = getExcludedRoots().isEmpty() ? underOneOfPaths : isInExcludedRoot().negate().and(underOneOfPaths);
        // Returns the first match in the order of the index result.
        return ContainerUtil.find(files, actualCheck::test);
    }

    @Nullable
    public VirtualFile findFile(@Nullable String name, PathRequirement pathRequirement) {
        return findFile(name, Collections.singleton(pathRequirement));
    }

    @NotNull
    List<VirtualFile> getExcludedRoots() {
        return excludedRoots.getValue();
    }

    private Predicate<VirtualFile> isInExcludedRoot() {
        final List<VirtualFile> excludedRoots = getExcludedRoots();
        // Compares path strings. An excluded root /p/out rejects /p/out itself and /p/out/a/b.md.
        return excludedRoots.isEmpty() ? (VirtualFile f) -> false : f -> ContainerUtil.exists(excludedRoots, ex -> VfsUtilCore.isEqualOrAncestor(ex.getPath(), f.getPath()));
    }

    /**
     * Finds virtual files with the specified name in the project. (Brute-force.)
     *
     * @param name          The name of the files to find.
     * @param scanAll       Whether to scan all roots or stop at the first match.
     * @param pathRequirements The paths where the files are required to be located.
     * @return A list of virtual files with the specified name.
     */
    @NotNull
    public final List<VirtualFile> findFiles(@Nullable String name, boolean scanAll, Set<PathRequirement> pathRequirements) {
        List<VirtualFile> result = new ArrayList<>();
        final List<VirtualFile> excludedRoots = getExcludedRoots();
        for (PathRequirement requirement : pathRequirements) {

            if (requirement.isRecursive()) {
                // A requirement path at or under the root is scanned from there. Anything else
                // falls back to scanning the whole root.
                VirtualFile ceiling = VfsUtilCore.isAncestor(getRoot(), requirement.getPath(), false) ? requirement.getPath() : getRoot();

                VfsUtilCore.visitChildrenRecursively(ceiling, new VirtualFileVisitor<VirtualFile>() {
                    @Override
                    public boolean visitFile(@NotNull VirtualFile file) {
                        // Takes only files that are not under an excluded root. A null name
                        // accepts every file.
                        if (!file.isDirectory() && !ContainerUtil.exists(excludedRoots, dir -> VfsUtilCore.isEqualOrAncestor(dir.getPath(), file.getPath())) && (name == null || file.getName().equals(name))) {
                            result.add(file);
                            return scanAll;
                        }
                        return true;
                    }
                });
            } else {
                // Flat requirements look only at direct children of the path as given, with no
                // clamping to the root.
                Arrays.stream(requirement.getPath().getChildren()).forEach(file -> { if (!file.isDirectory() && !ContainerUtil.exists(excludedRoots, dir -> VfsUtilCore.isEqualOrAncestor(dir.getPath(), file.getPath())) && (name == null || file.getName().equals(name))) result.add(file); });
            }
            // Without scanAll, stops after the first requirement that produced any match and keeps
            // every match from it.
            if (!scanAll && !result.isEmpty()) break;
        }
        // Callers get a read-only view.
        return Collections.unmodifiableList(result);
    }
}
