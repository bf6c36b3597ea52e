// Stand-in for the IDE platform: changes the environment of every command line before it starts.
package com.intellij.execution.process;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.extensions.ExtensionPointName;
import java.util.Map;

public interface CommandLineEnvCustomizer {
  ExtensionPointName<CommandLineEnvCustomizer> EP_NAME =
    new ExtensionPointName<>("com.intellij.commandLineEnvCustomizer", CommandLineEnvCustomizer.class);

  void customizeEnv(GeneralCommandLine commandLine, Map<String, String> environment);
}
