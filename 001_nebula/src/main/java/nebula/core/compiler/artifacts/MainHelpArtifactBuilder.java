/*
 * Names the main help archive with the file name given at construction and the assets archive with
 * the fixed name webHelpImages.zip; the rest of the build comes from the base builder.
 */
package nebula.core.compiler.artifacts;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class MainHelpArtifactBuilder extends MainOutputBasedArtifactBuilder {
  @NotNull
  private final String fileName;

  public MainHelpArtifactBuilder(@NotNull Collection<VirtualFile> projectAssets,
                                 @NotNull String fileName) {
    super(projectAssets);
    this.fileName = fileName;
  }

  @Override
  @NotNull
  public String buildArtifactName() {
    return fileName;
  }

  @Override
  @NotNull
  public String assetsArtifactName() {
    return "webHelpImages.zip";
  }
}
