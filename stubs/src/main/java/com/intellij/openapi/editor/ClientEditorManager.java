// Stand-in for the IDE platform: which client each editor belongs to, and the editors of one client.
package com.intellij.openapi.editor;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ClientEditorManager {
  private static final Key<ClientId> CLIENT_ID = Key.create("ClientEditorManager.clientId");
  private static final Key<Editor> COPIED_FROM = Key.create("ClientEditorManager.copiedFrom");
  private final ClientId clientId;

  private ClientEditorManager(ClientId clientId) { this.clientId = clientId; }

  public static ClientEditorManager getCurrentInstance() { return new ClientEditorManager(ClientId.getCurrent()); }

  public static ClientId getClientId(Editor editor) { return editor.getUserData(CLIENT_ID); }

  public static void assignClientId(Editor editor, ClientId clientId) { editor.putUserData(CLIENT_ID, clientId); }

  /** Records that an editor is a client's copy of another one. */
  public static void addCopiedEditor(Editor original, Editor copy) { copy.putUserData(COPIED_FROM, original); }

  /** The editors of this client over a document in a project; editors with no client belong to the host. */
  public List<Editor> editors(Document document, Project project) {
    List<Editor> result = new ArrayList<>();
    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
      ClientId owner = Objects.requireNonNullElse(getClientId(editor), ClientId.getLocalId());
      if (editor.getDocument() == document && Objects.equals(editor.getProject(), project) && owner.equals(clientId)) result.add(editor);
    }
    return result;
  }
}
