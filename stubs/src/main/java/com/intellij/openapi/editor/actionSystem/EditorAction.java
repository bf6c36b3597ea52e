// Stand-in for the IDE platform: an action that runs its handler in the editor of the data context.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;
import com.intellij.serviceContainer.PluginXml;
import org.w3c.dom.Element;

public abstract class EditorAction extends AnAction {
  private static final DataKey<Editor> EDITOR = DataKey.create("editor");
  private final EditorActionHandler handler;
  private EditorActionHandler chained;

  protected EditorAction(EditorActionHandler handler) { this.handler = handler; }

  /**
   * The action's own handler wrapped by each handler registered for its id (editorActionHandler extensions), in
   * order, each made with the one before it.
   */
  public final synchronized EditorActionHandler getHandler() {
    if (chained != null) return chained;
    String id = ActionManager.getInstance().getId(this);
    if (id == null) return handler;
    EditorActionHandler result = handler;
    for (Element e : PluginXml.getInstance().getExtensionElements("com.intellij.editorActionHandler")) {
      if (id.equals(e.getAttribute("action"))) result = (EditorActionHandler)PluginXml.instantiate(PluginXml.implementationClassName(e), result);
    }
    return chained = result;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getData(EDITOR);
    if (editor != null) getHandler().execute(editor, null, e.getDataContext());
  }
}
