// Stand-in for the IDE platform: what a file chooser lets the user pick (files, folders, how many) and its title.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private final boolean chooseFiles;
  private final boolean chooseFolders;
  private final boolean chooseMultiple;
  private String title;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseMultiple) {
    this.chooseFiles = chooseFiles;
    this.chooseFolders = chooseFolders;
    this.chooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() { return chooseFiles; }

  public boolean isChooseFolders() { return chooseFolders; }

  public boolean isChooseMultiple() { return chooseMultiple; }

  public String getTitle() { return title; }

  public FileChooserDescriptor withTitle(String title) {
    this.title = title;
    return this;
  }
}
