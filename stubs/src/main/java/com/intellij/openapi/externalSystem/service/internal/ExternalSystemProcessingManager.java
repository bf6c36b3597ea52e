// Stand-in for the IDE platform: the external system tasks in progress, by id.
package com.intellij.openapi.externalSystem.service.internal;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.APP)
public final class ExternalSystemProcessingManager {
  private final Map<ExternalSystemTaskId, ExternalSystemTask> tasks = new ConcurrentHashMap<>();

  public static ExternalSystemProcessingManager getInstance() {
    return ApplicationManager.getApplication().getService(ExternalSystemProcessingManager.class);
  }

  public void add(ExternalSystemTask task) { tasks.put(task.getId(), task); }

  public void release(ExternalSystemTaskId id) { tasks.remove(id); }

  /** Null for unknown or released tasks. */
  public ExternalSystemTask findTask(ExternalSystemTaskId id) { return tasks.get(id); }
}
