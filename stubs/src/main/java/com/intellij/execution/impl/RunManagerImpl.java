// Stand-in for the IDE platform: the run manager of a project; keeps the settings and the selection and tells RunManagerListener.
package com.intellij.execution.impl;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.configurationStore.StreamProvider;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlinx.coroutines.CoroutineScope;

@Service(Service.Level.PROJECT)
public class RunManagerImpl extends RunManager {
  private final Project project;
  /**
   * Settings live only in memory here, unlike the platform's run manager, which also reads and
   * writes them to the project's files.
   */
  private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();
  private volatile String selectedConfigurationId;

  /**
   * The coroutine scope is ignored in this stub.
   */
  public RunManagerImpl(Project project, CoroutineScope coroutineScope) { this.project = project; }

  /** This host keeps shared settings with the project's own. */
  public RunManagerImpl(Project project, CoroutineScope coroutineScope, StreamProvider sharedStreamProvider) { this(project, coroutineScope); }

  public static RunManagerImpl getInstanceImpl(Project project) { return (RunManagerImpl)RunManager.getInstance(project); }

  public Project getProject() { return project; }

  private RunManagerListener publisher() { return project.getMessageBus().syncPublisher(RunManagerListener.TOPIC); }

  @Override
  public List<RunnerAndConfigurationSettings> getAllSettings() { return List.copyOf(settings); }

  @Override
  public List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings s : settings) result.add(s.getConfiguration());
    return result;
  }

  @Override
  public RunnerAndConfigurationSettings findSettings(RunConfiguration configuration) {
    for (RunnerAndConfigurationSettings s : settings) {
      if (s.getConfiguration() == configuration) return s;
    }
    return null;
  }

  private RunnerAndConfigurationSettings findById(String id) {
    for (RunnerAndConfigurationSettings s : settings) {
      if (s.getUniqueID().equals(id)) return s;
    }
    return null;
  }

  /** Settings with the unique id of stored ones replace them and count as a change. */
  @Override
  public void addConfiguration(RunnerAndConfigurationSettings newSettings) {
    RunnerAndConfigurationSettings existing = findById(newSettings.getUniqueID());
    if (existing != null) {
      settings.set(settings.indexOf(existing), newSettings);
      publisher().runConfigurationChanged(newSettings, existing.getUniqueID());
    }
    else {
      settings.add(newSettings);
      publisher().runConfigurationAdded(newSettings);
    }
  }

  @Override
  public void removeConfiguration(RunnerAndConfigurationSettings removed) {
    if (removed == null || !settings.remove(removed)) return;
    if (removed.getUniqueID().equals(getSelectedConfigurationId())) setSelectedConfiguration(null);
    publisher().runConfigurationRemoved(removed);
  }

  public String getSelectedConfigurationId() { return selectedConfigurationId; }

  public void setSelectedConfigurationId(String value) { selectedConfigurationId = value; }

  @Override
  public RunnerAndConfigurationSettings getSelectedConfiguration() {
    String id = getSelectedConfigurationId();
    return id == null ? null : findById(id);
  }

  @Override
  public void setSelectedConfiguration(RunnerAndConfigurationSettings value) {
    setSelectedConfigurationId(value == null ? null : value.getUniqueID());
    publisher().runConfigurationSelected(value);
  }
}
