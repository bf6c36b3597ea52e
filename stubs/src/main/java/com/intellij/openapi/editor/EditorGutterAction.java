// Stand-in for the IDE platform: what a click on a gutter annotation does.
package com.intellij.openapi.editor;

public interface EditorGutterAction {
  void doAction(int lineNum);
}
