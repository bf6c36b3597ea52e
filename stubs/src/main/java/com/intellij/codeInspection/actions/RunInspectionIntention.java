// Stand-in for the IDE platform: the intention that runs one inspection over a chosen scope; the inspection itself comes from its subclass.
package com.intellij.codeInspection.actions;

import com.intellij.codeInsight.intention.IntentionAction;

public abstract class RunInspectionIntention implements IntentionAction {
  private final String shortName;

  protected RunInspectionIntention(String shortName) { this.shortName = shortName; }

  public String getShortName() { return shortName; }

  @Override
  public String getText() { return "Run inspection '" + shortName + "'"; }

  @Override
  public String getFamilyName() { return "Run inspection"; }
}
