// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.execution.ui;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.Disposable;

public interface ConsoleView extends Disposable {
  void print(String text, ConsoleViewContentType contentType);
  void printHyperlink(String hyperlinkText, HyperlinkInfo info);
  void clear();
}
