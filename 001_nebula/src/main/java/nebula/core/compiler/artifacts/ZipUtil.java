/*
 * Writes and reads zip archives. zipFolder walks a folder's direct children through a filter and
 * hands each to the recursive zip, which adds directories as slash-terminated entries and files as
 * byte entries, optionally rewriting HTML text. zipSetOfVirtualFiles stores virtual files flat by
 * name, followed by extra text entries. unzip extracts an archive into a directory. Both writers
 * delete the target first, so each call writes a new archive instead of adding to one.
 */
package nebula.core.compiler.artifacts;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.util.stream.Stream;

import nebula.util.WrapperUtil;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZipUtil {

  public static void zipFolder(@NotNull Path start,
                               @NotNull Path targetFile,
                               @NotNull Function<Path, Boolean> filter,
                               @Nullable BiFunction<String, String, String> postProcessor) throws IOException {
    Files.deleteIfExists(targetFile);
    try (FileOutputStream fos = new FileOutputStream(targetFile.toFile());
         ZipOutputStream zipOut = new ZipOutputStream(fos);
         Stream<Path> walk = Files.walk(start, 1)) {
      walk
        .filter(filter::apply)
        .forEach(
          WrapperUtil.wrapperThrowerConsumer(
            item -> zip(start, item, item.getFileName().toString(), zipOut, postProcessor, filter)
          )
        );
    }
  }

  public static void zipSetOfVirtualFiles(@NotNull Collection<VirtualFile> files,
                                          @NotNull Path targetPath,
                                          @NotNull Function<VirtualFile, Boolean> filter,
                                          @NotNull Map<String, String> additionalEntries) throws IOException {
    Files.deleteIfExists(targetPath);
    try (FileOutputStream fos = new FileOutputStream(targetPath.toFile());
         ZipOutputStream zipOut = new ZipOutputStream(fos)) {

      files.forEach(WrapperUtil.wrapperThrowerConsumer(file -> {
        if (filter.apply(file)) {
          // Entries use only the file name, so two files with the same name give duplicate entry
          // names, which ZipOutputStream rejects with an exception.
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zipOut.putNextEntry(zipEntry);
          try (InputStream inputStream = file.getInputStream()) {
            IOUtils.copy(inputStream, zipOut);
          }
        }
      }));

      for (Map.Entry<String, String> nextAdditionalEntry: additionalEntries.entrySet()) {
        // Each extra entry is written after all files, as UTF-8 text under its map key.
        ZipEntry markerEntry = new ZipEntry(nextAdditionalEntry.getKey());
        zipOut.putNextEntry(markerEntry);
        zipOut.write(nextAdditionalEntry.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  static void zip(@NotNull Path root,
                  @NotNull Path toZip,
                  @NotNull String fileName,
                  @NotNull ZipOutputStream zipOut,
                  @Nullable BiFunction<String, String, String> postProcessor,
                  @NotNull Function<Path, Boolean> filter) throws IOException {
    if (Files.isDirectory(toZip)) {
      // it can equal toZip at initial call
      if (!root.equals(toZip)) {
        // A trailing '/' marks a directory entry in the zip format; a name already ending in '/'
        // is kept.
        zipOut.putNextEntry(new ZipEntry(fileName.endsWith("/") ? fileName : fileName + "/"));
        zipOut.closeEntry();
        // Walks one level and recurses per child, so the filter is applied at every depth and a
        // rejected directory drops its whole subtree; names grow, e.g. dir then dir/page.html.
        try (Stream<Path> walk = Files.walk(toZip, 1)) {
          walk
            .filter(item -> !item.equals(toZip))
            .filter(filter::apply)
            .forEach(
              WrapperUtil.wrapperThrowerConsumer(
                childFile -> zip(root, childFile, fileName + "/" + childFile.getFileName().toString(), zipOut, postProcessor, filter)
              )
            );
        }
      }
    }
    else {
      ZipEntry zipEntry = new ZipEntry(fileName);
      zipOut.putNextEntry(zipEntry);
      // Only files with the extension html go through postProcessor, which gets the bare file name
      // and the UTF-8 text; the result is written back as UTF-8.
      if (postProcessor != null && FileNameUtils.getExtension(toZip.getFileName().toString()).equals("html")) {
        zipOut.write(postProcessor.apply(toZip.getFileName().toString(), Files.readString(toZip, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
      }
      else {
        zipOut.write(Files.readAllBytes(toZip));
      }
    }
  }

  public static void unzip(Path zipFilePath, Path outputDir) throws IOException {

    // Copy buffer reused for every entry.
    byte[] buffer = new byte[1024];
    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath.toFile()))) {
      File folder = new File(outputDir.toString());
      if (!folder.exists()) folder.mkdirs();
      ZipEntry entry;
      while ((entry = zipInputStream.getNextEntry()) != null) {
        String fileName = entry.getName();
        // Joins outputDir and the entry name with the platform separator; entry names may contain
        // '..' segments.
        File outFile = new File(outputDir + File.separator + fileName);
        // skip entries that would land outside the output directory
        if (!outFile.toPath().toAbsolutePath().normalize().startsWith(outputDir.toAbsolutePath().normalize())) {
          continue;
        }
        if (entry.isDirectory()) {
           outFile.mkdirs();
        }
        else {
          // Parent folders are created because a file entry can come without a preceding directory
          // entry.
          outFile.getParentFile().mkdirs();
          try (FileOutputStream fos = new FileOutputStream(outFile)) {
            int len;
            // read returns bytes of the current entry only and -1 at its end, so the loop copies
            // exactly one entry.
            while ((len = zipInputStream.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }
          }
        }
      }
    }
  }
}
