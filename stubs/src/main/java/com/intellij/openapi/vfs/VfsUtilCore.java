// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vfs;

import java.util.Collection;

public class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    VirtualFile f = strict ? file.getParent() : file;
    for (; f != null; f = f.getParent()) if (f.equals(ancestor)) return true;
    return false;
  }

  public static boolean isEqualOrAncestor(String ancestorPath, String path) {
    String a = ancestorPath.endsWith("/") ? ancestorPath.substring(0, ancestorPath.length() - 1) : ancestorPath;
    // An ancestor of "" or "/" matches every path here, even "a/b"; IntelliJ then needs the path
    // to start with "/".
    return path.equals(a) || path.startsWith(a + "/") || a.isEmpty();
  }

  public static boolean isUnderFiles(VirtualFile file, Collection<? extends VirtualFile> roots) {
    for (VirtualFile f = file; f != null; f = f.getParent()) if (roots.contains(f)) return true;
    return false;
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) { return getRelativePath(file, ancestor, '/'); }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    StringBuilder sb = new StringBuilder();
    for (VirtualFile f = file; !f.equals(ancestor); f = f.getParent()) {
      if (sb.length() > 0) sb.insert(0, separator);
      sb.insert(0, f.getName());
    }
    return sb.toString();
  }

  public static <T> void visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<T> visitor) {
    VirtualFileVisitor.Result result = visitor.visitFileEx(file);
    if (result.skipChildren) return;
    if (file.isDirectory()) for (VirtualFile child : file.getChildren()) visitChildrenRecursively(child, visitor);
  }
}
