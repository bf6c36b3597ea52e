// Stand-in for the IDE platform: where an action runs in split mode (client, host or both).
package com.intellij.openapi.actionSystem.remoting;

public enum ActionRemoteBehavior {
  FrontendOnly, FrontendThenBackend, FrontendOtherwiseBackend, BackendOnly, BackendThenFrontend, Duplicated, Disabled
}
