/*
 * Holds an item's id, source path and timestamp. All three fields, and the source-file getter and
 * setter, carry JsonIgnore.
 */
package nebula.core.project.caches;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** Base of the cached items; Jackson-bound subclasses use the no-arg constructor and bind their own id. */
public class ItemInfoImpl implements ItemInfo {
  @JsonIgnore
  private String itemId;
  @JsonIgnore
  private Path sourceFile;
  /**
   * Set only by the three-argument constructor; nothing here reads it back.
   */
  @JsonIgnore
  private long timestamp;

  public ItemInfoImpl() {
  }

  public ItemInfoImpl(@Nullable Path sourceFile, String id, long timestamp) {
    this.sourceFile = sourceFile;
    this.itemId = id;
    this.timestamp = timestamp;
  }

  /**
   * Null after the no-arg constructor, since this class has no setter for itemId.
   */
  @Override
  public String getId() {
    return itemId;
  }

  @JsonIgnore
  @Override
  public @Nullable Path getSourceFile() {
    return sourceFile;
  }

  @JsonIgnore
  public void setSourceFile(@Nullable Path sourceFile) {
    this.sourceFile = sourceFile;
  }
}
