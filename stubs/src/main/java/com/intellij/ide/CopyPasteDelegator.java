// Stand-in for the IDE platform: copy, cut and paste of the files selected in a view: copying and cutting put them on the clipboard as a file list; pasting copies (or, after a cut, moves) them into the view's directory through the file system, unless a custom paste provider takes the paste.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class CopyPasteDelegator {
  /** Pastes that take precedence over the view's own, when they are enabled. */
  private static final ExtensionPointName<PasteProvider> CUSTOM_PASTE_PROVIDERS =
    new ExtensionPointName<>("com.intellij.customPasteProvider", PasteProvider.class);

  private boolean lastWasCut;

  /**
   * Both arguments are ignored and nothing is kept, unlike the platform class, which keeps the
   * project and component it was made for.
   */
  public CopyPasteDelegator(Project project, JComponent component) { }

  /** The elements selected in the view. */
  protected PsiElement[] getSelectedElements(DataContext dataContext) { return new PsiElement[0]; }

  private List<File> selectedFiles(DataContext dataContext) {
    List<File> files = new ArrayList<>();
    for (PsiElement element : getSelectedElements(dataContext)) {
      if (element instanceof PsiFileSystemItem item && item.getVirtualFile() != null) files.add(item.getVirtualFile().toNioPath().toFile());
    }
    return files;
  }

  private void putOnClipboard(DataContext dataContext, boolean cut) {
    List<File> files = selectedFiles(dataContext);
    if (files.isEmpty()) return;
    lastWasCut = cut;
    ClientCopyPasteManager.getCurrentInstance().setContents(new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }

      @Override
      public Object getTransferData(DataFlavor flavor) { return files; }
    });
  }

  public CopyProvider getCopyProvider() {
    return new CopyProvider() {
      @Override
      public void performCopy(DataContext dataContext) { putOnClipboard(dataContext, false); }

      @Override
      public boolean isCopyEnabled(DataContext dataContext) { return !selectedFiles(dataContext).isEmpty(); }

      @Override
      public boolean isCopyVisible(DataContext dataContext) { return true; }
    };
  }

  public CutProvider getCutProvider() {
    return new CutProvider() {
      @Override
      public void performCut(DataContext dataContext) { putOnClipboard(dataContext, true); }

      @Override
      public boolean isCutEnabled(DataContext dataContext) { return !selectedFiles(dataContext).isEmpty(); }

      @Override
      public boolean isCutVisible(DataContext dataContext) { return true; }
    };
  }

  public PasteProvider getPasteProvider() {
    return new PasteProvider() {
      @Override
      public void performPaste(DataContext dataContext) {
        for (PasteProvider custom : CUSTOM_PASTE_PROVIDERS.getExtensionList()) {
          if (custom.isPasteEnabled(dataContext)) {
            custom.performPaste(dataContext);
            return;
          }
        }
        // Files are copied or moved directly in the virtual file system with no dialog, unlike the
        // platform, which pastes through its copy and move refactoring handlers.
        IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        PsiDirectory directory = view == null ? null : view.getOrChooseDirectory();
        List<File> files = ClientCopyPasteManager.getCurrentInstance().getContents(DataFlavor.javaFileListFlavor);
        if (directory == null || directory.getVirtualFile() == null || files == null) return;
        VirtualFile target = directory.getVirtualFile();
        // Through the file system, whose operation handlers may refuse; a file pasted where it is stays as it is
        for (File file : files) {
          VirtualFile source = LocalFileSystem.getInstance().findFileByNioFile(file.toPath());
          if (source == null || target.equals(source.getParent())) continue;
          try {
            if (lastWasCut) source.move(CopyPasteDelegator.this, target);
            else source.copy(CopyPasteDelegator.this, target, source.getName());
          }
          catch (Exception e) {
            com.intellij.openapi.diagnostic.Logger.getInstance(CopyPasteDelegator.class).warn("Paste into " + target + " failed", e);
          }
        }
        LocalFileSystem.getInstance().refreshFiles(List.of(directory.getVirtualFile()), true);
      }

      @Override
      public boolean isPastePossible(DataContext dataContext) { return LangDataKeys.IDE_VIEW.getData(dataContext) != null; }

      @Override
      public boolean isPasteEnabled(DataContext dataContext) {
        return isPastePossible(dataContext) && ClientCopyPasteManager.getCurrentInstance().areDataFlavorsAvailable(DataFlavor.javaFileListFlavor)
               || CUSTOM_PASTE_PROVIDERS.getExtensionList().stream().anyMatch(custom -> custom.isPasteEnabled(dataContext));
      }
    };
  }
}
