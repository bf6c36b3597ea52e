// Stand-in for the IDE platform: the undo manager: records the document changes made in the editors of its project, one group per command, and undoes or redoes them.
package com.intellij.openapi.command.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UnexpectedUndoException
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.Collections
import java.util.WeakHashMap

interface UndoReportHandler {
  fun reportNonUndoable(project: Project?, operationName: String, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportClashingDocuments(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportCannotAdjust(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportException(project: Project?, exception: UnexpectedUndoException, isUndo: Boolean): Boolean
  fun reportGeneric(project: Project?, message: String, problemFiles: Collection<DocumentReference>): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<UndoReportHandler> = ExtensionPointName("com.intellij.undoReportHandler", UndoReportHandler::class.java)
  }
}

/** Runs a command that a client started and finishes later, around the changes it sends. */
class ForeignCommandProcessor private constructor() {
  @Volatile
  private var current: Pair<CmdEvent, CommandEvent>? = null

  fun currentCommand(): CmdEvent? = current?.first

  fun startCommand(event: CmdEvent) {
    val commandEvent = CommandEvent(Runnable {}, event.name, event.project)
    current = event to commandEvent
    CommandProcessor.getInstance().startCommand(commandEvent)
  }

  fun finishCommand(event: CmdEvent) {
    val (_, commandEvent) = current ?: return
    try {
      CommandProcessor.getInstance().finishCommand(commandEvent)
    }
    finally {
      current = null
    }
  }

  companion object {
    private val instance = ForeignCommandProcessor()

    @JvmStatic
    fun getInstance(): ForeignCommandProcessor = instance
  }
}

/**
 * Unlike the platform's undo manager, this stub records only document changes made in editors of
 * its own project. It takes no undoable actions registered by other code, and it does not merge
 * commands that share a group id.
 */
open class UndoManagerImpl(componentManager: ComponentManager?) : UndoManager(), Disposable {
  private class Change(val document: Document, val offset: Int, val oldText: String, val newText: String)

  private class Group(val name: String?, val changes: MutableList<Change> = ArrayList()) {
    val documents: Set<Document> get() = changes.mapTo(LinkedHashSet()) { it.document }
  }

  private val project = componentManager as? Project
  private val disposable = Disposer.newDisposable("UndoManagerImpl")
  private val undoStack = ArrayList<Group>()
  private val redoStack = ArrayList<Group>()
  private val tracked = Collections.newSetFromMap(WeakHashMap<Document, Boolean>())
  private var currentGroup: Group? = null
  private var applying = false

  private val recorder = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) = record(event)
  }

  init {
    ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(CommandListener.TOPIC, object : CommandListener {
      override fun commandStarted(event: CommandEvent) = synchronized(this@UndoManagerImpl) { currentGroup = Group(event.commandName) }
      override fun commandFinished(event: CommandEvent) = synchronized(this@UndoManagerImpl) {
        currentGroup?.takeIf { it.changes.isNotEmpty() }?.let(undoStack::add)
        currentGroup = null
      }
    })
    val factory = EditorFactory.getInstance()
    factory.addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) = track(event.editor)
    }, disposable)
    factory.allEditors.forEach(::track)
  }

  private fun track(editor: Editor) {
    if (editor.project == project && tracked.add(editor.document)) editor.document.addDocumentListener(recorder, disposable)
  }

  @Synchronized
  private fun record(event: DocumentEvent) {
    if (applying) return
    val change = Change(event.document, event.offset, event.oldFragment.toString(), event.newFragment.toString())
    redoStack.removeAll { event.document in it.documents }
    currentGroup?.changes?.add(change) ?: undoStack.add(Group(null, mutableListOf(change)))
  }

  private fun documentOf(editor: FileEditor?): Document? = (editor as? TextEditor)?.editor?.document

  private fun top(stack: List<Group>, document: Document?): Group? = document?.let { d -> stack.lastOrNull { d in it.documents } }

  /**
   * A null editor, or one that is not a text editor, gives false here, and undo and redo then do
   * nothing. In the platform, a null editor means the global undo of its project.
   */
  @Synchronized
  override fun isUndoAvailable(editor: FileEditor?): Boolean = top(undoStack, documentOf(editor)) != null

  @Synchronized
  override fun isRedoAvailable(editor: FileEditor?): Boolean = top(redoStack, documentOf(editor)) != null

  override fun undo(editor: FileEditor?) = undoOrRedo(editor, true)

  override fun redo(editor: FileEditor?) = undoOrRedo(editor, false)

  /** Reverts the last group of changes of the editor's document and moves it to the other stack. */
  @Synchronized
  protected fun undoOrRedo(editor: FileEditor?, isUndo: Boolean) {
    val from = if (isUndo) undoStack else redoStack
    val group = top(from, documentOf(editor)) ?: return
    applying = true
    try {
      val inverse = group.changes.asReversed().map { Change(it.document, it.offset, it.newText, it.oldText) }
      inverse.forEach { it.document.replaceString(it.offset, it.offset + it.oldText.length, it.newText) }
      from.remove(group)
      (if (isUndo) redoStack else undoStack).add(Group(group.name, inverse.toMutableList()))
    }
    catch (e: RuntimeException) {
      val exception = UnexpectedUndoException(e.message ?: e.toString())
      UndoReportHandler.EP_NAME.extensionList.firstOrNull { it.reportException(project, exception, isUndo) }
    }
    finally {
      applying = false
    }
  }

  /** The number of undo (or redo) steps of a document, or of all documents for none. */
  @Synchronized
  fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int {
    val stack = if (isUndo) undoStack else redoStack
    val document = docRef?.document ?: return stack.size
    return stack.count { document in it.documents }
  }

  @Synchronized
  fun dumpState(editor: FileEditor?, title: String): String = buildString {
    appendLine("$title: undo manager of ${project ?: "the application"}, editor $editor")
    appendLine("undo: " + undoStack.joinToString { "${it.name}(${it.changes.size})" })
    appendLine("redo: " + redoStack.joinToString { "${it.name}(${it.changes.size})" })
  }

  override fun dispose() = Disposer.dispose(disposable)

  companion object {
    /** The application's undo manager, for changes outside projects. */
    @JvmStatic
    fun getGlobalInstance(): UndoManager = ApplicationManager.getApplication().getService(UndoManager::class.java)
  }
}
