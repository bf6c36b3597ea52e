// Stand-in for the IDE platform: a data context made of fixed values.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
  private final Map<String, Object> values;
  private final DataContext parent;

  private SimpleDataContext(Map<String, Object> values, DataContext parent) {
    this.values = values;
    this.parent = parent;
  }

  public static Builder builder() { return new Builder(); }

  public static DataContext getProjectContext(Project project) { return builder().add(CommonDataKeys.PROJECT, project).build(); }

  @Override
  public Object getData(String dataId) {
    Object value = values.get(dataId);
    return value != null || parent == null ? value : parent.getData(dataId);
  }

  public static final class Builder {
    private final Map<String, Object> values = new HashMap<>();
    private DataContext parent;

    public Builder setParent(DataContext parent) {
      this.parent = parent;
      return this;
    }

    /** A null value leaves the key out. */
    public <T> Builder add(DataKey<? super T> key, T value) {
      if (value != null) values.put(key.getName(), value);
      return this;
    }

    public DataContext build() { return new SimpleDataContext(new HashMap<>(values), parent); }
  }
}
