// Stand-in for the IDE platform: a task run with a progress indicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;
  protected final String myTitle;

  protected Task(Project project, String title) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(ProgressIndicator indicator);

  /** Called after the task ran, whether it finished, was cancelled or failed. */
  public void onFinished() { }

  public abstract static class Backgroundable extends Task {
    public static final PerformInBackgroundOption ALWAYS_BACKGROUND = new PerformInBackgroundOption() { };

    public Backgroundable(Project project, String title) { super(project, title); }

    /**
     * canBeCancelled is ignored here, while the IDE uses it to offer cancelling.
     */
    public Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title); }

    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption option) { super(project, title); }
  }

  public interface PerformInBackgroundOption { }
}
