// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl;

import com.intellij.psi.PsiErrorElement;

public class PsiErrorElementImpl extends PsiNode implements PsiErrorElement {
  private final String description;

  public PsiErrorElementImpl(String description, String text) {
    this.description = description;
    if (text != null) parts.add(text);
  }

  @Override public String getErrorDescription() { return description; }
  @Override protected PsiNode blank() { return new PsiErrorElementImpl(description, null); }
  @Override public String toString() { return "PsiErrorElement:" + description; }
}
