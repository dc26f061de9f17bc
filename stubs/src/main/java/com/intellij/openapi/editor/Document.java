// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.editor;

import java.util.Arrays;
import java.util.function.Consumer;

/** The text of a file with its line starts; setText hands the new text on to the file. */
public class Document {
  private final Consumer<String> writer;
  private String text;
  private int[] lineStarts;

  public Document(CharSequence text) { this(text, null); }

  public Document(CharSequence text, Consumer<String> writer) {
    this.writer = writer;
    init(text.toString());
  }

  public void setText(CharSequence text) {
    init(text.toString());
    if (writer != null) writer.accept(this.text);
  }

  private void init(String text) {
    this.text = text;
    int[] starts = new int[16];
    int count = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '\n') continue;
      if (count == starts.length) starts = Arrays.copyOf(starts, count * 2);
      starts[count++] = i + 1;
    }
    lineStarts = Arrays.copyOf(starts, count);
  }

  public String getText() { return text; }

  public int getLineNumber(int offset) {
    if (offset < 0 || offset > text.length()) throw new IndexOutOfBoundsException("Wrong offset: " + offset + ", length: " + text.length());
    int i = Arrays.binarySearch(lineStarts, offset);
    return i >= 0 ? i : -i - 2;
  }

  public int getLineStartOffset(int line) {
    if (line < 0 || line >= lineStarts.length) throw new IndexOutOfBoundsException("Wrong line: " + line);
    return lineStarts[line];
  }
}
