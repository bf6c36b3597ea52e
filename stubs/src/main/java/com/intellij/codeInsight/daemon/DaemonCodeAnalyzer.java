// Stand-in for the IDE platform: the background code analyzer of a project, which highlights files and tells listeners when it runs.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;

public abstract class DaemonCodeAnalyzer {
  public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("DAEMON_EVENT_TOPIC", DaemonListener.class);

  public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzerImpl.class); }

  /** Analyzes every open file again. */
  public abstract void restart(Object reason);

  /** Analyzes one file again. */
  public abstract void restart(PsiFile file, Object reason);

  public interface DaemonListener {
    default void daemonStarting(Collection<? extends FileEditor> fileEditors) { }

    default void daemonFinished(Collection<? extends FileEditor> fileEditors) { }
  }
}
