package nebula.core.config.descriptor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import nebula.core.model.ModelRootOwner;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the descriptor of a module root: the first of {@link IhpModelOwner#DESCRIPTOR_FILENAMES} present
 * in it, looked up anew on each call.
 */
public class DescriptorSearch {
  private final VirtualFile moduleRoot;

  public DescriptorSearch(@NotNull VirtualFile moduleRoot) {
    this.moduleRoot = moduleRoot;
  }

  /** The name of the descriptor found, or the first known name when there is none. */
  public @NotNull String getFilename() {
    VirtualFile file = findDescriptor();
    return file != null ? file.getName() : IhpModelOwner.DESCRIPTOR_FILENAMES.get(0);
  }

  /** The descriptor found, or an empty in-memory descriptor when there is none. */
  public @NotNull VirtualFile getVirtualFile() {
    VirtualFile file = findDescriptor();
    return file != null ? file : createEmptyDescriptorFile();
  }

  private VirtualFile findDescriptor() {
    for (String name : IhpModelOwner.DESCRIPTOR_FILENAMES) {
      VirtualFile file = moduleRoot.findChild(name);
      if (file != null && !file.isDirectory()) return file;
    }
    return null;
  }

  /** An empty in-memory file marked as a placeholder, so its owner looks for the real file again later. */
  public static @NotNull VirtualFile createEmptyDescriptorFile() {
    LightVirtualFile file = new LightVirtualFile(IhpModelOwner.PROJECT_IHP, "");
    file.putUserData(ModelRootOwner.NOT_REALLY_A_KEY, IhpModelOwner.PROJECT_IHP);
    return file;
  }
}
