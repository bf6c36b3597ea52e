// Stand-in for the IDE platform: the run configurations started lately, and the pinned ones.
package com.intellij.execution.ui;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class RunConfigurationStartHistory {
  public static final Topic<Listener> TOPIC = new Topic<>("RunConfigurationStartHistory", Listener.class);

  public interface Listener {
    default void register(RunnerAndConfigurationSettings setting) { }

    default void togglePin(RunnerAndConfigurationSettings setting) { }
  }

  /** An entry: the unique id of a configuration. */
  public final class Element {
    private final String id;

    private Element(String id) { this.id = id; }

    /** The unique id, or null once the project has no configuration with it. */
    public String getSetting() {
      for (RunnerAndConfigurationSettings s : RunManager.getInstance(project).getAllSettings()) {
        if (s.getUniqueID().equals(id)) return id;
      }
      return null;
    }
  }

  public static final class State {
    private final List<Element> history;
    private final List<Element> pinned;

    private State(List<Element> history, List<Element> pinned) {
      this.history = history;
      this.pinned = pinned;
    }

    public List<Element> getHistory() { return history; }

    public List<Element> getPinned() { return pinned; }
  }

  private final Project project;
  private final List<String> history = new ArrayList<>();
  private final List<String> pinned = new ArrayList<>();

  public RunConfigurationStartHistory(Project project) { this.project = project; }

  public static RunConfigurationStartHistory getInstance(Project project) { return project.getService(RunConfigurationStartHistory.class); }

  /** Most recent first. */
  public synchronized State getState() {
    List<Element> h = new ArrayList<>();
    for (String id : history) h.add(new Element(id));
    List<Element> p = new ArrayList<>();
    for (String id : pinned) p.add(new Element(id));
    return new State(h, p);
  }

  public void register(RunnerAndConfigurationSettings setting) {
    synchronized (this) {
      history.remove(setting.getUniqueID());
      history.add(0, setting.getUniqueID());
    }
    project.getMessageBus().syncPublisher(TOPIC).register(setting);
  }

  public void togglePin(RunnerAndConfigurationSettings setting) {
    synchronized (this) {
      if (!pinned.remove(setting.getUniqueID())) pinned.add(setting.getUniqueID());
    }
    project.getMessageBus().syncPublisher(TOPIC).togglePin(setting);
  }
}
