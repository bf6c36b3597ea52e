// Stand-in for the IDE platform: a module that is known but not loaded.
package com.intellij.openapi.module;

public interface UnloadedModuleDescription {
  String getName();
}
