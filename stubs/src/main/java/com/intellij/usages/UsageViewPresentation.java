// Stand-in for the IDE platform: the texts and options of a usage view.
package com.intellij.usages;

public class UsageViewPresentation {
  private String tabText = "";
  private String tabName;
  private String targetsNodeText = "";
  private String searchString = "";
  private boolean showCancelButton;

  public String getTabText() { return tabText; }

  public void setTabText(String tabText) { this.tabText = tabText; }

  public String getTabName() { return tabName; }

  public void setTabName(String tabName) { this.tabName = tabName; }

  public String getTargetsNodeText() { return targetsNodeText; }

  public void setTargetsNodeText(String targetsNodeText) { this.targetsNodeText = targetsNodeText; }

  public String getSearchString() { return searchString; }

  public void setSearchString(String searchString) { this.searchString = searchString; }

  public boolean isShowCancelButton() { return showCancelButton; }

  public void setShowCancelButton(boolean showCancelButton) { this.showCancelButton = showCancelButton; }
}
