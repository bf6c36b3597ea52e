// Stand-in for the IDE platform: where a provider's editor goes among the other editors of a file.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR }
