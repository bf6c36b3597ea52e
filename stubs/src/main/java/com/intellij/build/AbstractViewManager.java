// Stand-in for the IDE platform: keeps a view per build from the build events it gets, and passes the events on to its listeners.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;
import com.intellij.build.events.StartBuildEvent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractViewManager implements BuildProgressListener {
  private final Project project;
  private final Map<Object, BuildView> views = new ConcurrentHashMap<>();
  private final List<BuildProgressListener> listeners = new CopyOnWriteArrayList<>();

  protected AbstractViewManager(Project project) { this.project = project; }

  public void addListener(BuildProgressListener listener, Disposable disposable) {
    listeners.add(listener);
    Disposer.register(disposable, () -> listeners.remove(listener));
  }

  /** A build's view exists from its start event on. */
  public BuildView getBuildView(Object buildId) { return views.get(buildId); }

  @Override
  public void onEvent(Object buildId, BuildEvent event) {
    if (event instanceof StartBuildEvent) views.put(buildId, new BuildView(project));
    BuildView view = views.get(buildId);
    if (view != null) view.onEvent(event);
    for (BuildProgressListener listener : listeners) listener.onEvent(buildId, event);
  }
}
