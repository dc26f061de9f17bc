// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;

/** The root of a text tree. Offsets of all nodes are laid out again, lazily, after an edit. */
public abstract class PsiFileNode extends PsiNode implements PsiFile {
  protected final String name;
  protected final Project project;
  protected final Language language;
  protected final VirtualFile file;
  private volatile boolean valid = true, dirty = true;
  private volatile long modificationStamp;
  private String text;
  private VirtualFile lightFile;

  protected PsiFileNode(String name, Project project, Language language, VirtualFile file) {
    this.name = name;
    this.project = project;
    this.language = language;
    this.file = file;
  }

  @Override public String getName() { return name; }
  @Override public Project getProject() { return project; }
  @Override public Language getLanguage() { return language; }
  @Override public VirtualFile getVirtualFile() { return file; }
  @Override public PsiFile getOriginalFile() { return this; }
  @Override public PsiFile getContainingFile() { return this; }
  @Override public PsiElement getParent() { return null; }
  @Override public boolean isValid() { return valid && (file == null || file.isValid()); }
  public void invalidate() { valid = false; }
  @Override public long getModificationStamp() { return modificationStamp; }

  @Override public FileViewProvider getViewProvider() {
    return new FileViewProvider() {
      @Override public VirtualFile getVirtualFile() {
        if (file != null) return file;
        if (lightFile == null) lightFile = new LightVirtualFile(name, getText());
        return lightFile;
      }
      @Override public PsiFile getPsi() { return PsiFileNode.this; }
    };
  }

  /** A file of the same kind holding detached nodes; null where the kind has none. */
  @Override public abstract PsiFileNode newHolder();

  @Override protected void changed() {
    dirty = true;
    modificationStamp++;
  }

  /** Lays the text and the offsets of all nodes out again after edits. */
  public synchronized void sync() {
    if (!dirty) return;
    StringBuilder sb = new StringBuilder();
    layout(this, sb);
    text = sb.toString();
    dirty = false;
  }

  private static void layout(PsiNode n, StringBuilder sb) {
    n.start = sb.length();
    for (Object p : n.parts) if (p instanceof PsiNode c) layout(c, sb); else sb.append((String)p);
    n.length = sb.length() - n.start;
  }

  @Override public String getText() { sync(); return text; }
  @Override public int getTextLength() { return getText().length(); }
  @Override public TextRange getTextRange() { return new TextRange(0, getTextLength()); }
  @Override public PsiElement copy() { return copyNode(); }
  @Override public void accept(PsiElementVisitor visitor) { visitor.visitFile(this); }
  @Override public String toString() { return getClass().getSimpleName() + ":" + name; }
}
