// Stand-in for the IDE platform: the project's file editors: the host's own in one window, a remote client's through its client manager; and the provider registry with the built-in text editor.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeInsight.daemon.impl.TrafficLightRenderer
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isTooLarge
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl(private val project: Project, private val coroutineScope: CoroutineScope) : FileEditorManagerEx() {
  enum class OpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

  private val window = EditorWindow()

  /** The host's editor windows; there is one here. */
  val allSplitters: Set<EditorsSplitters> = setOf(EditorsSplitters(window))

  /** Remote clients have their own file editor manager; the host's editors are kept here. */
  private fun client(): ClientFileEditorManager? =
    if (ClientId.isCurrentlyUnderLocalId) null
    else ClientSessionsManager.getProjectSession(project)?.getService(ClientFileEditorManager::class.java)

  override fun getProject(): Project = project

  /**
   * The requestFocus option is not read anywhere in this stub, so opening a file never moves
   * keyboard focus; the platform focuses the opened editor when that option is set.
   */
  override fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    val composite = client()?.openFile(file, options) ?: openLocally(file, options)
    options.offset?.let { offset -> composite.allEditors.filterIsInstance<TextEditor>().forEach { it.editor.caretModel.moveToOffset(offset) } }
    return composite
  }

  private fun openLocally(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    window.getComposite(file)?.takeIf { options.reuseOpen }?.let {
      if (options.selectAsCurrent) window.selected = it
      return it
    }
    val providers = FileEditorProviderManager.getInstance().getProviderList(project, file)
    if (providers.isEmpty()) return FileEditorComposite.EMPTY
    val bus = project.messageBus
    bus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileOpened(this, file)
    val editors = providers.map { FileEditorWithProvider(it.createEditor(project, file), it) }
    val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[Job]))
    val composite = EditorWithProviderComposite(file, PrecomputedFlow(EditorCompositeModel(editors), false), project, scope)
    composite.initDeferred.complete(Unit)
    window.composites.add(composite)
    if (options.selectAsCurrent || window.selected == null) window.selected = composite
    composite.pinned = options.pin
    bus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(this, file, editors)
    bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpenedSync(this, file, editors)
    notifyPublisher { bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file) }
    return composite
  }

  override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val composite = openFile(descriptor.file, FileEditorOpenOptions(requestFocus = focusEditor))
    val editor = composite.allEditors.filterIsInstance<TextEditor>().firstOrNull()?.editor ?: return null
    val offset = if (descriptor.offset >= 0) descriptor.offset else editor.logicalPositionToOffset(LogicalPosition(descriptor.line, descriptor.column))
    // Only the caret is moved here, and the editor is not scrolled to it, whereas the platform
    // navigates the descriptor in the editor and brings the caret into view.
    editor.caretModel.moveToOffset(offset)
    return editor
  }

  override fun getSelectedEditor(file: VirtualFile): FileEditor? =
    client()?.let { return it.getSelectedEditorWithProvider(file)?.fileEditor } ?: window.getComposite(file)?.selectedWithProvider?.fileEditor

  override fun getAllEditors(): Array<FileEditor> =
    (client()?.getAllEditors() ?: window.composites.flatMap { it.allEditors }).toTypedArray()

  override fun isFileOpen(file: VirtualFile): Boolean = client()?.isFileOpen(file) ?: (window.getComposite(file) != null)

  override fun closeFile(file: VirtualFile) {
    client()?.let { return it.closeFile(file, false) }
    window.getComposite(file)?.let { closeFile(file, window) }
  }

  fun closeFile(file: VirtualFile, window: EditorWindow) {
    val composite = window.getComposite(file) ?: return
    val bus = project.messageBus
    bus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(this, file)
    window.composites.remove(composite)
    if (window.selected == composite) window.selected = window.composites.lastOrNull()
    composite.dispose()
    notifyPublisher { bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file) }
  }

  override fun notifyPublisher(runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater { if (!project.isDisposed) runnable() }
  }

  override val openFiles: List<VirtualFile>
    get() = client()?.getAllFiles() ?: window.composites.map { it.file }.distinct()

  override val currentFile: VirtualFile?
    get() = client()?.let { return it.getSelectedFile() } ?: window.selected?.file

  /** There is no keyboard focus here, so the selected editor stands for the focused one. */
  override val focusedEditor: FileEditor?
    get() = client()?.let { return it.getSelectedEditor() } ?: window.selected?.selectedWithProvider?.fileEditor

  override fun closeAllFiles() {
    client()?.let { c -> return c.getAllFiles().forEach { c.closeFile(it, true) } }
    window.composites.map { it.file }.forEach { closeFile(it, window) }
  }

  companion object {
    private val SPLIT_FORBIDDEN = Key.create<Boolean>("FileEditorManagerImpl.splitForbidden")

    /** Whether the file's editors may not be split into another window. */
    fun forbidSplitFor(file: VirtualFile): Boolean = file.getUserData(SPLIT_FORBIDDEN) == true
  }
}

/** The windows of the editor area. */
class EditorsSplitters(private val window: EditorWindow) {
  fun windows(): Array<EditorWindow> = arrayOf(window)
}

/** One editor window: its composites and the selected one. */
class EditorWindow {
  internal val composites = CopyOnWriteArrayList<EditorComposite>()
  internal var selected: EditorComposite? = null

  fun getComposite(file: VirtualFile): EditorComposite? = composites.firstOrNull { it.file == file }
}

@Service
class FileEditorProviderManagerImpl : FileEditorProviderManager {
  private val selectedProviders = ConcurrentHashMap<String, String>()

  private fun allProviders(): List<FileEditorProvider> = listOf(TextEditorProvider) + FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList

  /**
   * Provider policies are not applied in this stub. Every provider that accepts the file and is
   * not suppressed is kept, in list order with the text editor first. The platform also drops or
   * reorders editors by each provider's FileEditorPolicy.
   */
  override fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
    allProviders().filter { provider ->
      provider.accept(project, file) && FileEditorProviderSuppressor.EP_NAME.extensionList.none { it.isSuppressed(project, file, provider) }
    }

  override suspend fun getProvidersAsync(project: Project, file: VirtualFile): List<FileEditorProvider> = getProviderList(project, file)

  /** Remembers the editor kind chosen in a composite, to prefer it for files of that type. */
  fun providerSelected(composite: EditorComposite) {
    composite.selectedWithProvider?.let { selectedProviders[composite.file.fileType.name] = it.provider.editorTypeId }
  }

  internal fun preferredProviderId(file: VirtualFile): String? = selectedProviders[file.fileType.name]
}

/** The built-in editor of text files. */
private object TextEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory && !file.fileType.isBinary && !file.isTooLarge()

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditorImpl(project, file)

  override fun getEditorTypeId(): String = "text-editor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE
}

private class TextEditorImpl(project: Project, private val file: VirtualFile) : UserDataHolderBase(), TextEditor {
  private val editor: Editor = EditorFactory.getInstance().createEditor(
    checkNotNull(FileDocumentManager.getInstance().getDocument(file)) { "No document for $file" }, project, file, false, EditorKind.MAIN_EDITOR)

  init {
    // the top of its error stripe shows how far the daemon got with the file
    (editor.markupModel as EditorMarkupModelImpl).errorStripeRenderer = TrafficLightRenderer(project, editor.document)
  }

  override fun getEditor(): Editor = editor
  override fun getComponent(): JComponent = editor.component
  override fun getPreferredFocusedComponent(): JComponent = editor.contentComponent
  override fun getName(): String = "Text"
  override fun getFile(): VirtualFile = file
  override fun isValid(): Boolean = file.isValid && !editor.isDisposed
  override fun dispose() {
    if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor)
  }
}
