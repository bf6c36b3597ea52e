// Stand-in for the IDE platform: whether a project's indexes are being built ("dumb mode"), and the listeners told when that starts and ends.
package com.intellij.openapi.project;

import com.intellij.openapi.components.Service;
import com.intellij.util.messages.Topic;

@Service(Service.Level.PROJECT)
public final class DumbService {
  public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>("dumb mode", DumbModeListener.class);

  private final Project project;
  private volatile boolean dumb;

  public DumbService(Project project) { this.project = project; }

  public static DumbService getInstance(Project project) { return project.getService(DumbService.class); }

  public static boolean isDumb(Project project) { return getInstance(project).dumb; }

  /** Enters or leaves dumb mode, as indexing starts or ends, and tells the project's listeners. */
  public void setDumb(boolean dumb) {
    if (this.dumb == dumb) return;
    this.dumb = dumb;
    DumbModeListener publisher = project.getMessageBus().syncPublisher(DUMB_MODE);
    if (dumb) publisher.enteredDumbMode();
    else publisher.exitDumbMode();
  }

  /**
   * Only DumbAware counts here; the platform also asks a PossiblyDumbAware whether it is.
   */
  public static boolean isDumbAware(Object o) { return o instanceof DumbAware; }

  public boolean isUsableInCurrentContext(Object o) { return !dumb || isDumbAware(o); }

  public interface DumbModeListener {
    default void enteredDumbMode() { }

    default void exitDumbMode() { }
  }
}
