// Stand-in for the IDE platform: the modules of a project; a project here is one directory and one module named after it.
package com.intellij.openapi.module;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

@Service(Service.Level.PROJECT)
public final class ModuleManager {
  private final Module module;

  public ModuleManager(Project project) {
    module = new Module() {
      @Override
      public String getName() { return project.getName(); }

      @Override
      public Project getProject() { return project; }

      @Override
      public VirtualFile getModuleFile() { return LocalFileSystem.getInstance().findFileByPath(getModuleFilePath()); }

      // Always the base path plus the name here, while in the IDE the .iml file can lie elsewhere.
      @Override
      public String getModuleFilePath() { return project.getBasePath() + "/" + project.getName() + ".iml"; }

      @Override
      public String toString() { return "Module: " + getName(); }
    };
  }

  public static ModuleManager getInstance(Project project) { return project.getService(ModuleManager.class); }

  public Module[] getModules() { return new Module[]{module}; }

  /** No module is ever unloaded here. */
  public UnloadedModuleDescription getUnloadedModuleDescription(String moduleName) { return null; }
}
