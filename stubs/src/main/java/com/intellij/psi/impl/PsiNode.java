// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;

/** A node of a text tree: its parts are text tokens (String) and child nodes, whose texts joined give its text. */
public abstract class PsiNode extends UserDataHolderBase implements PsiElement {
  public PsiNode parent;
  public final List<Object> parts = new ArrayList<>();
  int start, length;

  /** A new node of the same kind and own fields, without parts. */
  protected abstract PsiNode blank();

  public PsiFileNode root() {
    PsiNode n = this;
    while (n.parent != null) n = n.parent;
    return n instanceof PsiFileNode f ? f : null;
  }

  public List<PsiNode> nodes() { return nodes(PsiNode.class); }

  public <T> List<T> nodes(Class<T> c) {
    List<T> r = new ArrayList<>();
    for (Object p : parts) if (c.isInstance(p)) r.add(c.cast(p));
    return r;
  }

  /** Adds a text token or a child node at the end, as a parser building the tree does. */
  public void append(Object part) {
    parts.add(part);
    if (part instanceof PsiNode n) n.parent = this;
  }

  protected int indexOf(PsiNode child) {
    for (int i = 0; i < parts.size(); i++) if (parts.get(i) == child) return i;
    throw new IllegalArgumentException(child + " is not a child of " + this);
  }

  public void appendText(StringBuilder sb) { appendText(parts, sb); }

  protected static void appendText(List<Object> parts, StringBuilder sb) {
    for (Object p : parts) if (p instanceof PsiNode n) n.appendText(sb); else sb.append((String)p);
  }

  @Override public String getText() {
    if (parts.size() == 1 && parts.get(0) instanceof String s) return s;
    StringBuilder sb = new StringBuilder();
    appendText(sb);
    return sb.toString();
  }

  @Override public TextRange getTextRange() {
    PsiFileNode r = root();
    if (r == null) return TextRange.from(0, getTextLength());
    r.sync();
    return new TextRange(start, start + length);
  }

  @Override public int getTextLength() { return getText().length(); }
  @Override public int getTextOffset() { return getTextRange().getStartOffset(); }
  @Override public PsiFile getContainingFile() { return root(); }
  @Override public PsiElement getParent() { return parent; }
  @Override public PsiElement[] getChildren() { return nodes().toArray(PsiElement.EMPTY_ARRAY); }
  @Override public Project getProject() { PsiFileNode r = root(); return r == null ? null : r.getProject(); }
  @Override public Language getLanguage() { PsiFileNode r = root(); return r == null ? null : r.getLanguage(); }
  @Override public boolean isValid() { PsiFileNode r = root(); return r != null && r.isValid(); }

  /**
   * Only child nodes count as children here, because text tokens in parts are plain strings, so
   * getFirstChild and getLastChild step over tokens and whitespace. In IntelliJ, tokens and
   * whitespace are leaf PSI elements that these methods can return.
   */
  @Override public PsiElement getFirstChild() { List<PsiNode> c = nodes(); return c.isEmpty() ? null : c.get(0); }
  @Override public PsiElement getLastChild() { List<PsiNode> c = nodes(); return c.isEmpty() ? null : c.get(c.size() - 1); }
  /**
   * Siblings here also step over text tokens. In IntelliJ, the next or previous sibling of an
   * element is often a whitespace or token leaf.
   */
  @Override public PsiElement getNextSibling() { return sibling(1); }
  @Override public PsiElement getPrevSibling() { return sibling(-1); }

  private PsiElement sibling(int delta) {
    if (parent == null) return null;
    List<PsiNode> c = parent.nodes();
    for (int i = 0; i < c.size(); i++) {
      if (c.get(i) == this) return i + delta >= 0 && i + delta < c.size() ? c.get(i + delta) : null;
    }
    return null;
  }

  /** A deep copy of this subtree, copyable user data kept, not yet in any tree. */
  public PsiNode copyNode() {
    PsiNode c = blank();
    copyCopyableDataTo(c);
    for (Object p : parts) c.append(p instanceof PsiNode n ? n.copyNode() : p);
    return c;
  }

  /** A file of this node's kind that holds detached nodes (copies). */
  public PsiFileNode newHolder() { PsiFileNode r = root(); return r == null ? null : r.newHolder(); }

  @Override public PsiElement copy() {
    PsiNode c = copyNode();
    PsiFileNode h = newHolder();
    if (h != null) h.insert(h.parts.size(), c);
    return c;
  }

  protected void changed() { PsiFileNode r = root(); if (r != null) r.changed(); }

  protected PsiNode insert(int index, PsiNode child) {
    if (child.parent != null) child.parent.parts.remove(child.parent.indexOf(child));
    parts.add(index, child);
    child.parent = this;
    changed();
    return child;
  }

  private static PsiNode copyOf(PsiElement e) { return ((PsiNode)e).copyNode(); }

  /** Where add() puts a new child. */
  protected int addIndex() { return parts.size(); }

  @Override public PsiElement add(PsiElement element) { return insert(addIndex(), copyOf(element)); }

  @Override public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    return anchor == null ? add(element) : insert(indexOf((PsiNode)anchor), copyOf(element));
  }

  public PsiElement addAfter(PsiElement element, PsiElement anchor) {
    return anchor == null ? add(element) : insert(indexOf((PsiNode)anchor) + 1, copyOf(element));
  }

  @Override public PsiElement replace(PsiElement newElement) {
    PsiNode c = copyOf(newElement), p = parent;
    if (p == null) throw new IllegalStateException("Cannot replace an element without a parent");
    p.parts.set(p.indexOf(this), c);
    c.parent = p;
    parent = null;
    p.changed();
    return c;
  }

  @Override public void delete() {
    if (parent != null) parent.removeChild(this);
  }

  protected void removeChild(PsiNode child) {
    changed();
    parts.remove(indexOf(child));
    child.parent = null;
  }

  @Override public void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }
  @Override public void acceptChildren(PsiElementVisitor visitor) { for (PsiNode c : nodes()) c.accept(visitor); }

  @Override public String toString() { return getClass().getSimpleName(); }
}
