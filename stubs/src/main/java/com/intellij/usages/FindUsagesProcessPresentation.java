// Stand-in for the IDE platform: how a running usage search presents itself.
package com.intellij.usages;

public class FindUsagesProcessPresentation {
  private final UsageViewPresentation usageViewPresentation;
  private boolean showFindOptionsPrompt = true;

  public FindUsagesProcessPresentation(UsageViewPresentation presentation) { usageViewPresentation = presentation; }

  public UsageViewPresentation getUsageViewPresentation() { return usageViewPresentation; }

  /** Whether the view offers to change the search options and search again. */
  public boolean isShowFindOptionsPrompt() { return showFindOptionsPrompt; }

  public void setShowFindOptionsPrompt(boolean showFindOptionsPrompt) { this.showFindOptionsPrompt = showFindOptionsPrompt; }
}
