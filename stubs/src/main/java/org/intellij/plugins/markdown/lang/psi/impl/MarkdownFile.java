// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiFileNode;
import com.intellij.psi.impl.PsiNode;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;
import java.util.List;
import org.intellij.plugins.markdown.lang.MarkdownLanguage;

/** A Markdown file whose headers and paragraphs (also those inside lists and quotes) come from flexmark's parse. */
public class MarkdownFile extends PsiFileNode {
  private static final Parser PARSER = Parser.builder(new MutableDataSet().set(Parser.EXTENSIONS, List.of(YamlFrontMatterExtension.create()))).build();

  public MarkdownFile(String name, Project project, VirtualFile file, String text) {
    super(name, project, MarkdownLanguage.INSTANCE, file);
    if (text != null) build(this, PARSER.parse(text), text, 0, text.length());
  }

  /** Adds the PSI of the node's block children, with the text between them as plain text, for text[from, to). */
  static void build(PsiNode target, Node node, String text, int from, int to) {
    int cursor = from;
    for (Node c : node.getChildren()) {
      if (!(c instanceof Block) || c.getStartOffset() < cursor) continue;
      int start = c.getStartOffset(), end = Math.min(to, Math.max(start, c.getChars().trimEnd().getEndOffset()));
      PsiNode psi;
      // Only headings, paragraphs and blocks that hold blocks get PSI nodes here, and other blocks
      // such as code fences or tables stay plain text; the IDE's Markdown PSI has elements of
      // their own for those.
      if (c instanceof Heading h) psi = new MarkdownHeader(h.getLevel());
      else if (c instanceof Paragraph) psi = new MarkdownParagraph();
      else if (hasBlocks(c)) psi = new MarkdownBlock();
      else continue;
      if (c instanceof Heading h && !h.getText().isBlank()) {
        int cs = Math.max(start, h.getText().getStartOffset()), ce = Math.min(end, h.getText().getEndOffset());
        add(psi, text.substring(start, cs));
        add(psi, new MarkdownHeaderContent(text.substring(cs, ce)));
        add(psi, text.substring(ce, end));
      } else if (psi instanceof MarkdownBlock) build(psi, c, text, start, end);
      else add(psi, text.substring(start, end));
      add(target, text.substring(cursor, start));
      add(target, psi);
      cursor = end;
    }
    add(target, text.substring(cursor, to));
  }

  private static boolean hasBlocks(Node node) {
    for (Node c : node.getChildren()) if (c instanceof Block) return true;
    return false;
  }

  private static void add(PsiNode target, Object part) {
    if (!(part instanceof String s && s.isEmpty())) target.append(part);
  }

  @Override protected PsiNode blank() { return new MarkdownFile(name, project, null, null); }
  @Override public PsiFileNode newHolder() { return new MarkdownFile("dummy.md", project, null, null); }
}
