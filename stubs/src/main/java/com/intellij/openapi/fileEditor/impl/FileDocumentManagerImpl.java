// Stand-in for the IDE platform: documents of files held in memory; edits mark them unsaved until they are written back.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFilesKt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Service
public final class FileDocumentManagerImpl extends FileDocumentManager {
  private static final Logger LOG = Logger.getInstance(FileDocumentManagerImpl.class);
  private static final Key<VirtualFile> FILE_KEY = Key.create("FileDocumentManagerImpl.file");
  /**
   * Every loaded document stays in this map for good, while the platform keeps unmodified
   * documents only weakly.
   */
  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
  private final Set<Document> unsaved = ConcurrentHashMap.newKeySet();
  private final DocumentListener unsavedTracker = new DocumentListener() {
    @Override
    public void documentChanged(DocumentEvent event) { unsaved.add(event.getDocument()); }
  };

  @Override
  public Document getDocument(VirtualFile file) {
    Document cached = documents.get(file);
    if (cached != null) return cached;
    if (file.isDirectory() || file.getFileType().isBinary() || VirtualFilesKt.isTooLarge(file)) return null;
    String text;
    try {
      text = new String(file.contentsToByteArray(), file.getCharset());
    }
    catch (IOException e) {
      LOG.warn("Cannot load " + file, e);
      return null;
    }
    // Only \r\n becomes \n here, and the file's own separator is not remembered, so a save writes
    // \n. The platform also converts a lone \r and writes back the separator it found.
    DocumentImpl created = new DocumentImpl(text.replace("\r\n", "\n"));
    Document document = documents.putIfAbsent(file, created);
    if (document != null) return document;
    created.putUserData(FILE_KEY, file);
    created.addDocumentListener(unsavedTracker);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentBindingListener.TOPIC).fileDocumentBindingChanged(created, null, file);
    return created;
  }

  @Override
  public Document getCachedDocument(VirtualFile file) { return documents.get(file); }

  @Override
  public VirtualFile getFile(Document document) { return document.getUserData(FILE_KEY); }

  @Override
  public void saveAllDocuments() { saveAllDocuments(true); }

  /** Reads the file again into its document (as one edit), which then counts as saved, and tells the listeners. */
  @Override
  public void reloadFromDisk(Document document) {
    VirtualFile file = getFile(document);
    if (file == null || !file.isValid()) return;
    String text;
    try {
      text = new String(file.contentsToByteArray(), file.getCharset()).replace("\r\n", "\n");
    }
    catch (IOException e) {
      LOG.warn("Cannot reload " + file, e);
      return;
    }
    document.setText(text);
    unsaved.remove(document);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).fileContentReloaded(file, document);
  }

  /** Writes every unsaved document to its file, with the save listeners told before and after each. */
  public void saveAllDocuments(boolean isExplicit) {
    // isExplicit is ignored here. The platform passes it on to its save vetoers, which may refuse
    // a save.
    FileDocumentManagerListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC);
    for (Document document : new ArrayList<>(unsaved)) {
      VirtualFile file = getFile(document);
      if (file == null || !file.isValid()) continue;
      publisher.beforeDocumentSaving(document);
      try {
        file.setBinaryContent(document.getText().getBytes(file.getCharset()));
        unsaved.remove(document);
      }
      catch (IOException e) {
        LOG.warn("Cannot save " + file, e);
        continue;
      }
      publisher.afterDocumentSaved(document);
    }
  }
}
