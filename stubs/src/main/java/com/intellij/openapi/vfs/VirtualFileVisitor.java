// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final class Result {
    final boolean skipChildren;
    Result(boolean skipChildren) { this.skipChildren = skipChildren; }
  }
  public static final Result CONTINUE = new Result(false);
  public static final Result SKIP_CHILDREN = new Result(true);

  public boolean visitFile(VirtualFile file) { return true; }
  public Result visitFileEx(VirtualFile file) { return visitFile(file) ? CONTINUE : SKIP_CHILDREN; }
}
