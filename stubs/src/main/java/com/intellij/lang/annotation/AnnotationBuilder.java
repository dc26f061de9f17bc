// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang.annotation;

public interface AnnotationBuilder {
  AnnotationBuilder fileLevel();
  AnnotationBuilder tooltip(String tooltip);
  void create();
}
