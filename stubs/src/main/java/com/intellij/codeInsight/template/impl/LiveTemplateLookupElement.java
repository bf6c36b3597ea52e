// Stand-in for the IDE platform: a completion item that expands a live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;

public class LiveTemplateLookupElement extends LookupElement {
  private final String key;
  private final String description;

  public LiveTemplateLookupElement(String key, String description) {
    this.key = key;
    this.description = description;
  }

  @Override
  public String getLookupString() { return key; }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(key);
    presentation.setTypeText(description);
  }
}
