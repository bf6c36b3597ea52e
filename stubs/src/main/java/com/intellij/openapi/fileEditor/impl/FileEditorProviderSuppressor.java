// Stand-in for the IDE platform: hides file editor providers for some files.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProviderSuppressor {
  ExtensionPointName<FileEditorProviderSuppressor> EP_NAME = new ExtensionPointName<>("com.intellij.fileEditorProviderSuppressor", FileEditorProviderSuppressor.class);

  boolean isSuppressed(Project project, VirtualFile file, FileEditorProvider provider);
}
