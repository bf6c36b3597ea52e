// Stand-in for the IDE platform: the editors of one opened file (a composite), built from a flow of models, with its options and helpers.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

data class FileEditorOpenOptions(
  val selectAsCurrent: Boolean = true,
  val requestFocus: Boolean = false,
  val reuseOpen: Boolean = true,
  val pin: Boolean = false,
  val openMode: FileEditorManagerImpl.OpenMode? = null,
  val isSingletonEditorInWindow: Boolean = false,
  val forceFocus: Boolean = false,
  val waitForCompositeOpen: Boolean = true,
  /** Where to put the caret of a text editor, if anywhere. */
  val offset: Int? = null,
)

data class EditorCompositeModel(
  val fileEditorAndProviderList: List<FileEditorWithProvider>,
  val preferredEditor: FileEditorWithProvider? = fileEditorAndProviderList.firstOrNull(),
)

/** A flow of one value known in advance; a composite takes it at once. An endless one stays open after the value. */
class PrecomputedFlow<T>(val value: T, private val endless: Boolean) : Flow<T> {
  override suspend fun collect(collector: FlowCollector<T>) {
    collector.emit(value)
    if (endless) awaitCancellation()
  }
}

interface EditorCompositeListener {
  fun editorAdded(editorWithProvider: FileEditorWithProvider) {}
  fun editorRemoved(editorTypeId: String) {}
  fun displayNameChanged(editor: FileEditor, name: String) {}
  fun topComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {}
  fun topComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {}
  fun bottomComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {}
  fun bottomComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {}
}

abstract class EditorComposite(
  val file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  val project: Project,
  val coroutineScope: CoroutineScope,
) : FileEditorComposite, Disposable {
  /** Completed by whoever registers the composite; afterFileOpen waits for it. */
  val initDeferred: CompletableDeferred<Unit> = CompletableDeferred()
  private val available = CompletableDeferred<Unit>()
  private val state = MutableStateFlow<EditorCompositeModel?>(null)
  private val editors = CopyOnWriteArrayList<FileEditorWithProvider>()
  private val listeners = CopyOnWriteArrayList<EditorCompositeListener>()
  /** The client the composite is made for; its editors carry the client's id, as a client's text editors do. */
  private val clientId = ClientId.currentOrNull?.takeUnless { ClientId.isLocal(it) }

  /** The editors and the preferred one; the preferred one follows the selection. */
  val model: Flow<EditorCompositeModel> = state.filterNotNull()

  /** The scope of the composite's background work. */
  val asyncScope: CoroutineScope get() = coroutineScope

  /** The editor shown, as it changes. */
  val selectedEditorWithProvider: Flow<FileEditorWithProvider?> get() = model.map { it.preferredEditor }

  val component: JComponent = JPanel(BorderLayout())

  var pinned: Boolean = false

  val isPinned: Boolean get() = pinned

  val selectedWithProvider: FileEditorWithProvider? get() = state.value?.preferredEditor

  override val allEditors: List<FileEditor> get() = editors.map { it.fileEditor }

  val allEditorsWithProviders: List<FileEditorWithProvider> get() = editors.toList()

  val providerSequence: Sequence<FileEditorProvider> get() = editors.asSequence().map { it.provider }

  init {
    if (model is PrecomputedFlow) {
      apply(model.value)
      coroutineScope.launch { afterOpen(model.value) }
    }
    else {
      coroutineScope.launch {
        var first = true
        model.collect {
          apply(it)
          if (first) {
            first = false
            launch { afterOpen(it) }
          }
        }
      }
    }
  }

  private suspend fun afterOpen(model: EditorCompositeModel) {
    initDeferred.await()
    afterFileOpen(coroutineScope, model)
  }

  private fun apply(newModel: EditorCompositeModel) {
    val removed = editors.filter { old -> newModel.fileEditorAndProviderList.none { it.fileEditor == old.fileEditor } }
    val added = newModel.fileEditorAndProviderList.filter { it !in editors }
    editors.removeAll(removed.toSet())
    if (clientId != null) added.forEach { ClientFileEditorManager.assignClientId(it.fileEditor, clientId) }
    editors.addAll(added)
    state.value = newModel
    showSelected()
    available.complete(Unit)
    removed.forEach { r -> listeners.forEach { it.editorRemoved(r.provider.editorTypeId) } }
    added.forEach { a -> listeners.forEach { it.editorAdded(a) } }
  }

  private fun showSelected() {
    component.removeAll()
    selectedWithProvider?.let { component.add(it.fileEditor.component, BorderLayout.CENTER) }
  }

  /** Waits until the editors are there. */
  suspend fun waitForAvailable() {
    available.await()
  }

  fun setSelectedEditor(providerId: String) {
    editors.firstOrNull { it.provider.editorTypeId == providerId }?.let { setSelectedEditor(it) }
  }

  fun setSelectedEditor(editorWithProvider: FileEditorWithProvider) {
    val current = state.value ?: return
    if (editorWithProvider !in editors || current.preferredEditor == editorWithProvider) return
    state.value = current.copy(preferredEditor = editorWithProvider)
    showSelected()
  }

  private val topPanels = java.util.concurrent.ConcurrentHashMap<FileEditor, JComponent>()

  private fun topPanel(editor: FileEditor): JComponent =
    topPanels.getOrPut(editor) { JPanel().apply { layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) } }

  /** Shows the component above the editor's content (a panel of the editor's own), and tells the listeners. */
  fun addTopComponent(editor: FileEditor, component: JComponent) {
    val container = topPanel(editor)
    container.add(component)
    listeners.forEach { it.topComponentAdded(editor, container.componentCount - 1, component, container) }
  }

  fun removeTopComponent(editor: FileEditor, component: JComponent) {
    val container = topPanel(editor)
    container.remove(component)
    listeners.forEach { it.topComponentRemoved(editor, component, container) }
  }

  fun addListener(listener: EditorCompositeListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  open fun getPreferredFocusedComponent(): JComponent? = selectedWithProvider?.fileEditor?.preferredFocusedComponent

  open fun getFocusComponent(): JComponent? = selectedWithProvider?.fileEditor?.component

  /** The composite shows no tabs of its own here. */
  open fun getTabs(): com.intellij.ui.tabs.JBTabs? = null

  /** Runs once the first editors are there and the composite is registered. */
  open suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {}

  override fun dispose() {
    coroutineScope.cancel()
    editors.forEach { Disposer.dispose(it.fileEditor) }
    editors.clear()
  }

  override fun toString(): String = "EditorComposite(file=${file.path})"
}

open class EditorWithProviderComposite(file: VirtualFile, model: Flow<EditorCompositeModel>, project: Project, coroutineScope: CoroutineScope) :
  EditorComposite(file, model, project, coroutineScope)

/**
 * The model of a composite made in the background: the file's providers (looked up unless given) create their editors on the
 * event dispatch thread, after beforeEditorsCreated ran.
 */
fun createEditorCompositeModel(
  beforeEditorsCreated: () -> Unit,
  fileProvider: () -> VirtualFile,
  project: Project,
  providers: List<FileEditorProvider>?,
  coroutineScope: CoroutineScope,
): Flow<EditorCompositeModel> = flow {
  val file = fileProvider()
  val list = providers ?: FileEditorProviderManager.getInstance().getProvidersAsync(project, file)
  beforeEditorsCreated()
  val editors = withContext(Dispatchers.EDT) { list.map { FileEditorWithProvider(it.createEditor(project, file), it) } }
  val preferredId = (FileEditorProviderManager.getInstance() as FileEditorProviderManagerImpl).preferredProviderId(file)
  emit(EditorCompositeModel(editors, editors.firstOrNull { it.provider.editorTypeId == preferredId } ?: editors.firstOrNull()))
}.shareIn(coroutineScope, SharingStarted.Eagerly, replay = 1)

/** Blocks until the composite's editors are there. */
fun blockingWaitForCompositeFileOpen(composite: EditorComposite) {
  runBlocking { composite.waitForAvailable() }
}

/** The colour of the file's status (modified, added, ...), or null for files with none. */
fun getForegroundColorForFile(project: Project, file: VirtualFile): Color? = FileStatusManager.getInstance(project).getStatus(file).color
