// Stand-in for the IDE platform: a node of a structured tree (project view, ...): a value, its children and its presentation.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.pom.Navigatable;
import java.util.Collection;

public abstract class AbstractTreeNode<T> implements Navigatable {
  private final Project myProject;
  private T myValue;
  private AbstractTreeNode<?> myParent;

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    myValue = value;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();

  /** Fills the presentation from the value. */
  protected abstract void update(PresentationData presentation);

  public final Project getProject() { return myProject; }

  public final T getValue() { return myValue; }

  public final void setValue(T value) { myValue = value; }

  public AbstractTreeNode<?> getParent() { return myParent; }

  public void setParent(AbstractTreeNode<?> parent) { myParent = parent; }

  /** The presentation, made anew from the value, so that readers on other threads each get a whole one. */
  public PresentationData getPresentation() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    return presentation;
  }

  /** The version control status of what the node stands for. */
  public FileStatus getFileStatus() { return FileStatus.NOT_CHANGED; }

  @Override
  public boolean canNavigate() { return false; }

  @Override
  public boolean canNavigateToSource() { return false; }

  @Override
  public void navigate(boolean requestFocus) { }

  public boolean expandOnDoubleClick() { return true; }

  @Override
  public String toString() {
    String text = getPresentation().getPresentableText();
    return text != null ? text : String.valueOf(myValue);
  }
}
