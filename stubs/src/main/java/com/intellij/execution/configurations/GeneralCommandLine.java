// Stand-in for the IDE platform: a command line that starts a real process.
package com.intellij.execution.configurations;

import com.intellij.execution.CantRunException;
import com.intellij.execution.process.CommandLineEnvCustomizer;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String exePath;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private Path workingDirectory;

  public GeneralCommandLine() { }

  public GeneralCommandLine(String... command) {
    if (command.length > 0) {
      exePath = command[0];
      parameters.addAll(Arrays.asList(command).subList(1, command.length));
    }
  }

  public GeneralCommandLine withExePath(String exePath) {
    this.exePath = exePath;
    return this;
  }

  public GeneralCommandLine withParameters(String... parameters) {
    this.parameters.addAll(Arrays.asList(parameters));
    return this;
  }

  public GeneralCommandLine withEnvironment(String key, String value) {
    environment.put(key, value);
    return this;
  }

  public GeneralCommandLine withEnvironment(Map<String, String> environment) {
    this.environment.putAll(environment);
    return this;
  }

  public GeneralCommandLine withWorkingDirectory(Path workingDirectory) {
    this.workingDirectory = workingDirectory;
    return this;
  }

  public List<String> getCommand() {
    List<String> command = new ArrayList<>();
    command.add(exePath);
    command.addAll(parameters);
    return command;
  }

  public String getCommandLineString() { return String.join(" ", getCommand()); }

  public String getPreparedCommandLine() { return getCommandLineString(); }

  /** The environment is the parent's, then this command line's, then what the registered customizers change. */
  public ProcessBuilder toProcessBuilder() {
    ProcessBuilder builder = new ProcessBuilder(getCommand());
    Map<String, String> env = new LinkedHashMap<>(environment);
    for (CommandLineEnvCustomizer customizer : CommandLineEnvCustomizer.EP_NAME.getExtensionList()) {
      customizer.customizeEnv(this, env);
    }
    builder.environment().putAll(env);
    if (workingDirectory != null) builder.directory(workingDirectory.toFile());
    return builder;
  }

  /**
   * Before starting, this stub checks only that an executable is set. The platform class also
   * fails early when the working directory does not exist; here that case shows up only as the
   * IOException from ProcessBuilder.start, wrapped below.
   */
  public Process createProcess() throws CantRunException {
    if (exePath == null) throw new CantRunException("No executable is set");
    try {
      return toProcessBuilder().start();
    }
    catch (IOException e) {
      throw new CantRunException("Cannot run program \"" + exePath + "\": " + e.getMessage(), e);
    }
  }

  @Override
  public String toString() { return getCommandLineString(); }
}
