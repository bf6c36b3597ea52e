// Stand-in for the IDE platform: passes the notifications of external system tasks on to every registered listener.
package com.intellij.openapi.externalSystem.service.notification;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.APP)
public final class ExternalSystemProgressNotificationManager implements ExternalSystemTaskNotificationListener {
  private final List<ExternalSystemTaskNotificationListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Every listener added here hears every task. The platform can also add a listener for a single
   * task id, and this stub cannot.
   */
  public void addNotificationListener(ExternalSystemTaskNotificationListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @Override
  public void onStart(String projectPath, ExternalSystemTaskId id) { listeners.forEach(l -> l.onStart(projectPath, id)); }

  @Override
  public void onStatusChange(ExternalSystemTaskNotificationEvent event) { listeners.forEach(l -> l.onStatusChange(event)); }

  @Override
  public void onTaskOutput(ExternalSystemTaskId id, String text, ProcessOutputType type) { listeners.forEach(l -> l.onTaskOutput(id, text, type)); }

  @Override
  public void onEnd(String projectPath, ExternalSystemTaskId id) { listeners.forEach(l -> l.onEnd(projectPath, id)); }

  @Override
  public void onSuccess(String projectPath, ExternalSystemTaskId id) { listeners.forEach(l -> l.onSuccess(projectPath, id)); }

  @Override
  public void onFailure(String projectPath, ExternalSystemTaskId id, Exception e) { listeners.forEach(l -> l.onFailure(projectPath, id, e)); }

  @Override
  public void onCancel(String projectPath, ExternalSystemTaskId id) { listeners.forEach(l -> l.onCancel(projectPath, id)); }
}
