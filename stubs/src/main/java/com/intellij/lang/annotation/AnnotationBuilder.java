// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;

public interface AnnotationBuilder {
  AnnotationBuilder range(TextRange range);
  AnnotationBuilder fileLevel();
  AnnotationBuilder tooltip(String tooltip);
  void create();
}
