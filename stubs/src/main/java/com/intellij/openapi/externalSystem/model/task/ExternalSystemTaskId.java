// Stand-in for the IDE platform: identifies one external system task; every created id is a different one.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Equal only when identical here, unlike the platform, which compares ids by value.
 */
public final class ExternalSystemTaskId {
  private static final AtomicLong counter = new AtomicLong();

  private final ProjectSystemId projectSystemId;
  private final ExternalSystemTaskType type;
  private final long id = counter.incrementAndGet();

  private ExternalSystemTaskId(ProjectSystemId projectSystemId, ExternalSystemTaskType type) {
    this.projectSystemId = projectSystemId;
    this.type = type;
  }

  public static ExternalSystemTaskId create(ProjectSystemId projectSystemId, ExternalSystemTaskType type) {
    return new ExternalSystemTaskId(projectSystemId, type);
  }

  public ProjectSystemId getProjectSystemId() { return projectSystemId; }

  public ExternalSystemTaskType getType() { return type; }

  @Override
  public String toString() { return id + ":" + projectSystemId + ":" + type; }
}
