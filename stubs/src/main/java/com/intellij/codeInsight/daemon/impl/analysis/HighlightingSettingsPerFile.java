// Stand-in for the IDE platform: the analysis level chosen for each file of a project.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class HighlightingSettingsPerFile {
  private final Project project;
  /**
   * These settings are kept only in memory in this stub. The platform saves them as persistent
   * project state.
   */
  private final Map<VirtualFile, FileHighlightingSetting> settings = new ConcurrentHashMap<>();

  public HighlightingSettingsPerFile(Project project) { this.project = project; }

  public static HighlightingSettingsPerFile getInstance(Project project) { return project.getService(HighlightingSettingsPerFile.class); }

  /** Files get full analysis until told otherwise. */
  public FileHighlightingSetting getHighlightingSettingForRoot(PsiElement root) {
    VirtualFile file = fileOf(root);
    return file == null ? FileHighlightingSetting.FORCE_HIGHLIGHTING : settings.getOrDefault(file, FileHighlightingSetting.FORCE_HIGHLIGHTING);
  }

  public void setHighlightingSettingForRoot(PsiElement root, FileHighlightingSetting setting) {
    VirtualFile file = fileOf(root);
    if (file == null) return;
    settings.put(file, setting);
    project.getMessageBus().syncPublisher(FileHighlightingSettingListener.SETTING_CHANGE).settingChanged(root, setting);
  }

  private static VirtualFile fileOf(PsiElement root) {
    PsiFile file = root.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
