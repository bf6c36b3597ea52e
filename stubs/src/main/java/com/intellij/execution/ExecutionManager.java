// Stand-in for the IDE platform: starts runs of a project and tells EXECUTION_TOPIC when their processes start and end.
package com.intellij.execution;

import com.intellij.execution.process.NopProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunConfigurationStartHistory;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class ExecutionManager {
  public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);

  private final Project project;
  private final Map<ProcessHandler, ExecutionEnvironment> running = new ConcurrentHashMap<>();

  public ExecutionManager(Project project) { this.project = project; }

  public static ExecutionManager getInstance(Project project) { return project.getService(ExecutionManager.class); }

  /**
   * Stops the running starts of the same settings, then starts this one. The profile itself is not executed here:
   * the run is a process handle that ends when it is destroyed.
   */
  public void restartRunProfile(ExecutionEnvironment environment) {
    RunnerAndConfigurationSettings settings = environment.getRunnerAndConfigurationSettings();
    if (settings != null) {
      running.forEach((handler, env) -> {
        RunnerAndConfigurationSettings other = env.getRunnerAndConfigurationSettings();
        if (other != null && other.getUniqueID().equals(settings.getUniqueID())) handler.destroyProcess();
      });
    }
    ExecutionListener publisher = project.getMessageBus().syncPublisher(EXECUTION_TOPIC);
    String executorId = environment.getExecutor().getId();
    ProcessHandler handler = new NopProcessHandler();
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(ProcessEvent event) {
        running.remove(handler);
        publisher.processTerminated(executorId, environment, handler, event.getExitCode());
      }
    });
    running.put(handler, environment);
    if (settings != null) RunConfigurationStartHistory.getInstance(project).register(settings);
    handler.startNotify();
    publisher.processStarted(executorId, environment, handler);
  }

  public ProcessHandler[] getRunningProcesses() { return running.keySet().toArray(new ProcessHandler[0]); }
}
