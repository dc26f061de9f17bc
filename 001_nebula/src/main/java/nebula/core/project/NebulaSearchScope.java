/*
 * A search scope that contains exactly the files at or below one root directory, and never reports
 * module content or libraries as part of the search.
 */
package nebula.core.project;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

public class NebulaSearchScope extends GlobalSearchScope {
    @NotNull
    private final VirtualFile myRoot;

    public NebulaSearchScope(@NotNull VirtualFile myRoot) {
        super(null);
        this.myRoot = myRoot;
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return false;
    }

    @Override
    public boolean isSearchInLibraries() {
        return false;
    }

    @Override
    public boolean contains(@NotNull VirtualFile virtualFile) {
        // With strict set to false the root itself also counts as contained, so a lookup for the
        // root directory succeeds as well as for anything beneath it.
        return VfsUtilCore.isAncestor(myRoot, virtualFile, false);
    }
}
