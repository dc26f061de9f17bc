/*
 * Builds a help archive whose HTML pages are reformatted by the project's code style.
 * contentPostProcessor hands each page's text to formatAsHtml. That method parses the text as an
 * HTML PSI file and reformats the whole file inside a write command action, returning the new
 * text. createIfNeededFor gates construction on a product flag.
 */
package nebula.core.compiler.artifacts;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.function.BiFunction;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.config.product.ProductProfile;
import nebula.util.ReadActionsKt;
import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattedHelpArtifactBuilder extends MainOutputBasedArtifactBuilder {
  /**
   * Archive name reported by buildArtifactName; createIfNeededFor builds it from the product id.
   */
  private final String filename;

  public FormattedHelpArtifactBuilder(@NotNull Collection<VirtualFile> projectAssets,
                                      @NotNull String filename) {
    super(projectAssets);
    this.filename = filename;
  }

  @Override
  @NotNull
  public String buildArtifactName() {
    return filename;
  }

  @Override
  @NotNull
  public BiFunction<String, String, String> contentPostProcessor(@NotNull Project project) {
    // Ignores the file name and formats every content passed in.
    return (name, content) -> formatAsHtml(project, content);
  }

  @NotNull
  private String formatAsHtml(@NotNull Project project,
                              @NotNull String text) {
    // Creating the PSI file needs read access; requireNonNull turns a null result into a
    // NullPointerException.
    PsiFile psiFile = Objects.requireNonNull(
      Utils.readActionIfNeeded(
        (Computable<PsiFile>) () -> PsiFileFactory.getInstance(project).createFileFromText(HTMLLanguage.INSTANCE, text)
      )
    );
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new IllegalStateException("As of now, launching write actions from generation tests leads to a deadlock");
    }
    else {
      // Reformatting changes the PSI, so the reformat and getText run in one write command; the
      // range 0 to length covers the whole file.
      return WriteCommandAction.runWriteCommandAction(
        project,
        () -> {
          codeStyleManager.reformatText(psiFile, 0, psiFile.getTextLength());
          return psiFile.getText();
        }
      );
    }
  }

  @Nullable
  public static FormattedHelpArtifactBuilder createIfNeededFor(@NotNull ProductProfile product) {
    // Returns null unless the product's user data holds Boolean.TRUE; a missing or false flag both
    // skip.
    if (product.getUserData(BuildDataKeys.DeliveredArtifacts.WITH_FORMATTED_ZIP) != Boolean.TRUE) {
      return null;
    }
    if (Boolean.TRUE) {
      // The formatted archive is switched off for now
      return null;
    }
    // Reads the product id, under a read action when needed, and appends "-formatted.zip" to the
    // shared base name.
    String productId = ReadActionsKt.fastReadActionIfNeeded(product::getId);
    String archiveName = SingleArchiveArtifactBuilder.Companion.artifactBaseName(productId) + "-formatted.zip";
    return new FormattedHelpArtifactBuilder(Collections.emptyList(), archiveName);
  }
}
