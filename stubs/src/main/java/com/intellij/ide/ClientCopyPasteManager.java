// Stand-in for the IDE platform: the clipboard of one client (a per-client application service).
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.client.ClientAppSession;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public interface ClientCopyPasteManager {
  /** The current client's clipboard; a client with none of its own (the local one) shares an in-memory clipboard. */
  static ClientCopyPasteManager getCurrentInstance() {
    ClientCopyPasteManager manager = ApplicationManager.getApplication().getService(ClientCopyPasteManager.class);
    return manager != null ? manager : CopyPasteManagerWithHistory.LOCAL;
  }

  static ClientCopyPasteManager getInstance(ClientAppSession session) { return session.getService(ClientCopyPasteManager.class); }

  void setContents(Transferable content);

  Transferable getContents();

  <T> T getContents(DataFlavor flavor);

  boolean areDataFlavorsAvailable(DataFlavor... flavors);

  boolean isSystemSelectionSupported();

  Transferable getSystemSelectionContents();

  void setSystemSelectionContents(Transferable content);
}
