// Stand-in for the IDE platform: ids of the IDE's own actions.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String ACTION_GOTO_DECLARATION = "GotoDeclaration";
  String ACTION_GOTO_TYPE_DECLARATION = "GotoTypeDeclaration";
  String ACTION_GOTO_IMPLEMENTATION = "GotoImplementation";
}
