package nebula.core.project.caches;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** An item held in a project cache: its id and the file it was read from. */
public interface ItemInfo {
  String getId();

  @Nullable Path getSourceFile();
}
