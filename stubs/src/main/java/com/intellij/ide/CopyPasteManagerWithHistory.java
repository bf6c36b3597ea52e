// Stand-in for the IDE platform: a clipboard that keeps the history of what was copied (newest first), held in memory.
package com.intellij.ide;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CopyPasteManagerWithHistory implements ClientCopyPasteManager {
  static final CopyPasteManagerWithHistory LOCAL = new CopyPasteManagerWithHistory();

  protected final List<Transferable> myData = new ArrayList<>();
  private volatile Transferable systemContent;
  private volatile Transferable systemSelection;

  @Override
  public void setContents(Transferable content) {
    synchronized (myData) {
      myData.remove(content);
      myData.add(0, content);
    }
    doSetSystemClipboardContent(content);
  }

  /** Puts the content on the system clipboard; here that clipboard is held in memory. */
  protected void doSetSystemClipboardContent(Transferable content) { systemContent = content; }

  @Override
  public Transferable getContents() { return systemContent; }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getContents(DataFlavor flavor) {
    Transferable content = getContents();
    if (content == null || !content.isDataFlavorSupported(flavor)) return null;
    try {
      return (T)content.getTransferData(flavor);
    }
    catch (UnsupportedFlavorException | IOException e) {
      return null;
    }
  }

  @Override
  public boolean areDataFlavorsAvailable(DataFlavor... flavors) {
    Transferable content = getContents();
    if (content == null) return false;
    for (DataFlavor flavor : flavors) {
      if (content.isDataFlavorSupported(flavor)) return true;
    }
    return false;
  }

  /**
   * This stub always gives true and keeps the selection in a field, unlike the platform, which
   * reports it only where the toolkit has a system selection.
   */
  @Override
  public boolean isSystemSelectionSupported() { return true; }

  @Override
  public Transferable getSystemSelectionContents() { return systemSelection; }

  @Override
  public void setSystemSelectionContents(Transferable content) { systemSelection = content; }
}
