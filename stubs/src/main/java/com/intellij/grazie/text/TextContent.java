// Stand-in for the host IDE's grammar plugin (com.intellij.grazie.text.TextContent): text from file pieces, mapped back.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class TextContent implements CharSequence {
  public enum TextDomain {
    DOCUMENTATION, COMMENTS, LITERALS, PLAIN_TEXT;
    public static final Set<TextDomain> ALL = Collections.unmodifiableSet(EnumSet.allOf(TextDomain.class));
  }

  private final PsiFile file;
  private final String text;
  private final List<TextRange> rangesInFile;

  /** rangesInFile are the file pieces in order, and text their joined contents. */
  public TextContent(PsiFile file, String text, List<TextRange> rangesInFile) {
    this.file = file;
    this.text = text;
    this.rangesInFile = List.copyOf(rangesInFile);
  }

  public PsiFile getContainingFile() { return file; }
  public List<TextRange> getRangesInFile() { return rangesInFile; }

  /** The file offset of a text offset; an offset at a piece's end belongs to the next piece unless it ends a range. */
  public int fileOffset(int offset, boolean end) {
    int start = 0;
    for (int i = 0; i < rangesInFile.size(); i++) {
      TextRange r = rangesInFile.get(i);
      if (offset < start + r.getLength() || offset == start + r.getLength() && (end || i == rangesInFile.size() - 1)) {
        return r.getStartOffset() + offset - start;
      }
      start += r.getLength();
    }
    throw new IndexOutOfBoundsException("Offset " + offset + " outside text of length " + text.length());
  }

  public TextRange textRangeToFile(TextRange range) {
    int start = fileOffset(range.getStartOffset(), range.isEmpty());
    return new TextRange(start, Math.max(start, fileOffset(range.getEndOffset(), true)));
  }

  @Override public int length() { return text.length(); }
  @Override public char charAt(int index) { return text.charAt(index); }
  @Override public CharSequence subSequence(int start, int end) { return text.subSequence(start, end); }
  @Override public String toString() { return text; }
}
