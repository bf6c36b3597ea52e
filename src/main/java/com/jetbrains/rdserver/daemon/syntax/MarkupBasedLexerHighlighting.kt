/*
 * Mirrors the editor's lexer syntax highlighting into its markup model as SYNTAX-layer range
 * highlighters for remote client sessions. A per-editor LexerMarkupState holds the current mode.
 * Full covers the whole text, Incremental covers only the client's visible range, and Disabled
 * adds none. Lexer re-highlight events, removal of highlighters tagged with KEY and visible-range
 * changes feed range tasks into a MergingUpdateQueue. A change of the editor highlighter
 * recomputes the mode directly. Each update diffs the highlighters already in a range against
 * fresh lexer output, then removes and adds only the differences.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.diff.tools.fragmented.UnifiedEditorHighlighter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.FilteringMarkupIterator
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.rd.LocalEditorSupportUtil
import com.intellij.openapi.fileEditor.impl.text.AsyncEditorLoader
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ProperTextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.performInBulkIfPossible
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import com.jetbrains.rdserver.editors.remoteEditorData
import java.beans.PropertyChangeEvent
import kotlin.math.max
import kotlin.math.min

object MarkupBasedLexerHighlighting {
  private val LOG = Logger.getInstance(MarkupBasedLexerHighlighting::class.java)

  /**
   * Tags every highlighter added by updateSyntaxHighlighters, so the removal listener reacts only
   * to those.
   */
  private val KEY = Key.create<Unit>("MarkupBasedLexerHighlighting_Key")

  /**
   * The constant identity string makes equal pending visible-area tasks collapse into one in the
   * queue, because the task recomputes the range itself when it runs.
   */
  private class MergeableUpdateSyntaxHighlightersVisibleAreaTask(
    val lifetime: Lifetime,
    val session: ClientAppSession,
    val editor: EditorImpl,
    val state: LexerMarkupState,
  ) : Update("update visible area") {
    override fun run() {
      if (LOG.isTraceEnabled) LOG.trace("update syntax highlighters visible area: ${state.currentVisibleRange(editor)}")
      updateVisibleArea(session, editor, state)
    }

    // The queue skips the task once the binding lifetime has ended or the editor is disposed.
    override fun isExpired(): Boolean {
      return lifetime.isNotAlive || editor.isDisposed
    }
  }

  /**
   * A fresh Any() identity keeps two tasks from ever being equal, so merging happens only through
   * canEat; start and end are mutated after construction.
   */
  private class MergeableUpdateSyntaxHighlightersTask(
    val lifetime: Lifetime,
    val session: ClientAppSession,
    val editor: EditorImpl,
    val state: LexerMarkupState,
    @Volatile var start: Int,
    @Volatile var end: Int,
  ) : Update(Any()) {
    override fun run() {
      if (LOG.isTraceEnabled) LOG.trace("update syntax highlighters ($start, $end)")
      updateSyntaxHighlightersForRange(session, editor, state, start, end)
    }

    /**
     * Absorbs a later range task into this one by taking the union, e.g. (10,20) eating (15,40)
     * becomes (10,40); disjoint ranges also merge, so (0,5) and (100,110) become (0,110), gap
     * included.
     */
    override fun canEat(update: Update): Boolean {
      if (update is MergeableUpdateSyntaxHighlightersTask) {
        val newStart = min(start, update.start)
        val newEnd = max(end, update.end)
        if (LOG.isTraceEnabled) LOG.trace("merge ($start,$end)+(${update.start},${update.end})->($newStart,$newEnd)")
        start = newStart
        end = newEnd
        return true
      }
      return false
    }

    override fun isExpired(): Boolean {
      return lifetime.isNotAlive || editor.isDisposed
    }
  }

  class MyEditorHostListener : BackendEditorHostListener {
    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, projectSession: ClientProjectSession?, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
      // Only EditorImpl editors of non-local sessions without local editor support are handled;
      // everything else returns before any listener is installed.
      if (editor !is EditorImpl) return
      if (appSession.isLocal) return
      if (LocalEditorSupportUtil.isLocalEditorSupport(editor)) return
      // Owns the queue and every listener below, so all are released when the lifetime ends.
      val disposable = lifetime.createNestedDisposable()
      // The queue merges tasks over 200 ms, starts active, runs them on the dispatch thread and is
      // disposed with the nested disposable.
      val mergeQueue = MergingUpdateQueue(
        "BackendEditorHostListener.MergingUpdateQueue",
        200,
        true,
        null,
        disposable,
        null,
        true
      )
      // Wiring waits until the editor has finished loading; the state is then shared by all
      // listeners and queued tasks.
      performWhenLoaded(lifetime, editor) {
        val remoteEditorData = editor.remoteEditorData
        val state = LexerMarkupState(remoteEditorData)
        editor.markupModel.addMarkupModelListener(disposable, object : MarkupModelListener {
          // This also fires when this code's own diff removes a tagged highlighter, queuing a
          // recompute over that range.
          override fun afterRemoved(highlighter: RangeHighlighterEx) {
            if (highlighter.getUserData(KEY) != null) {
              if (LOG.isTraceEnabled) LOG.trace("queue update (${highlighter.startOffset}, ${highlighter.endOffset}) on before highlighter removed")
              mergeQueue.queue(MergeableUpdateSyntaxHighlightersTask(lifetime, appSession, editor, state, highlighter.startOffset, highlighter.endOffset))
            }
          }
        })

        editor.addHighlighterListener({ fragmentStart: Int, fragmentEnd: Int ->
          if (LOG.isTraceEnabled) LOG.trace("queue update ($fragmentStart, $fragmentEnd) and flush instantly in Highlighter Listener")
          // Empty or inverted fragments are ignored.
          if (fragmentStart >= fragmentEnd) return@addHighlighterListener
          mergeQueue.queue(MergeableUpdateSyntaxHighlightersTask(lifetime, appSession, editor, state, fragmentStart, fragmentEnd))
          // Flushing runs the merged task now, together with any pending removal ranges it
          // absorbed, instead of waiting out the 200 ms window.
          mergeQueue.flush()
        }, disposable)

        editor.addPropertyChangeListener({ evt: PropertyChangeEvent ->
          if (evt.propertyName == EditorEx.PROP_HIGHLIGHTER) {
            // A new editor highlighter means the existing markup no longer matches, so the mode is
            // recomputed and the highlighters rebuilt.
            reinitSyntaxHighlighters(appSession, editor, state)
          }
        }, disposable)

        if (remoteEditorData != null) {
          // Visible-range changes matter only in Incremental mode; the other modes do not depend
          // on the view.
          remoteEditorData.visibleRange?.advise(lifetime) { _ ->
            if (state.mode is LexerMarkupMode.Incremental) {
              mergeQueue.queue(MergeableUpdateSyntaxHighlightersVisibleAreaTask(lifetime, appSession, editor, state))
            }
          }
        }

        // Initial population once all listeners are in place.
        reinitSyntaxHighlighters(appSession, editor, state)
      }
    }
  }

  private fun reinitSyntaxHighlighters(appSession: ClientAppSession, editor: EditorImpl, state: LexerMarkupState) {
    val document = editor.document
    val textLength = document.textLength
    // The registry limit is in kilobytes and is compared with the character count. With the
    // default 1000, the limit is 1,024,000, so a 2,000,000-character document counts as large.
    val isLargeFile = textLength > Registry.intValue("rdct.max.lexer.filesize.kb", 1000) * 1024
    // A large file gets Incremental when the registry flag allows it (default true), otherwise
    // Disabled; anything smaller gets Full.
    val newMode = if (isLargeFile && Registry.`is`("rdct.use.incremental.lexer.for.big.files", true)) {
      if (LOG.isDebugEnabled) LOG.debug("Use incremental lexer for ${editor}. textLength: $textLength")
      LexerMarkupMode.Incremental(state.currentVisibleRange(editor))
    }
    else if (isLargeFile) {
      if (LOG.isDebugEnabled) LOG.debug("Disable lexer for ${editor}. textLength: $textLength")
      LexerMarkupMode.Disabled
    }
    else {
      if (LOG.isDebugEnabled) LOG.debug("Use full lexer for ${editor}. textLength: $textLength")
      LexerMarkupMode.Full
    }

    // The mode is stored before the reset, so tasks that run later see the new mode.
    state.mode = newMode
    resetSyntaxHighlighters(appSession, editor, newMode)
  }

  private fun resetSyntaxHighlighters(
    appSession: ClientAppSession,
    editor: EditorImpl,
    newMode: LexerMarkupMode,
  ) {
    // Every mode first clears across the whole document. Incremental with a null visible range,
    // like Disabled, passes a null add fragment and so ends with no highlighters.
    val textLength = editor.document.textLength
    val wholeTextRange = ProperTextRange(0, textLength)
    when (newMode) {
      is LexerMarkupMode.Full -> updateSyntaxHighlighters(appSession, editor,
                                                          toRemoveFragment = wholeTextRange,
                                                          toAddFragment = wholeTextRange)
      is LexerMarkupMode.Incremental -> updateSyntaxHighlighters(appSession, editor,
                                                                 toRemoveFragment = wholeTextRange,
                                                                 toAddFragment = newMode.visibleRange)
      is LexerMarkupMode.Disabled -> updateSyntaxHighlighters(appSession, editor,
                                                              toRemoveFragment = wholeTextRange,
                                                              toAddFragment = null)
    }
  }

  private fun updateSyntaxHighlightersForRange(
    appSession: ClientAppSession,
    editor: EditorImpl,
    state: LexerMarkupState,
    fragmentStart: Int,
    fragmentEnd: Int,
  ) {
    // Full refreshes exactly the given fragment. Incremental clips it to the visible range:
    // fragment (50,300) with visible range (100,200) becomes (100,200), while fragment (0,50)
    // gives start 100 ≥ end 50 and is skipped. Disabled does nothing.
    when (val mode = state.mode) {
      is LexerMarkupMode.Full -> {
        val rangeToUpdate = ProperTextRange(fragmentStart, fragmentEnd)
        updateSyntaxHighlighters(
          appSession,
          editor,
          toRemoveFragment = rangeToUpdate,
          toAddFragment = rangeToUpdate
        )
      }
      is LexerMarkupMode.Incremental -> {
        val visibleRange = mode.visibleRange ?: return
        val visibleFragmentStart = max(fragmentStart, visibleRange.startOffset)
        val visibleFragmentEnd = min(fragmentEnd, visibleRange.endOffset)
        if (visibleFragmentStart >= visibleFragmentEnd) return
        val rangeToUpdate = ProperTextRange(visibleFragmentStart, visibleFragmentEnd)
        updateSyntaxHighlighters(
          appSession,
          editor,
          toRemoveFragment = rangeToUpdate,
          toAddFragment = rangeToUpdate
        )
      }
      is LexerMarkupMode.Disabled -> {
        // do nothing
      }
    }
  }

  private fun updateVisibleArea(appSession: ClientAppSession, editor: EditorImpl, state: LexerMarkupState) {
    val oldMode = state.mode
    // Only Incremental mode follows the view.
    if (oldMode !is LexerMarkupMode.Incremental) return

    val oldVisibleRange = oldMode.visibleRange
    val newVisibleRange = state.currentVisibleRange(editor)
    if (oldVisibleRange == newVisibleRange) {
      return
    }

    val newMode = LexerMarkupMode.Incremental(newVisibleRange)
    state.mode = newMode

    // Without an old range there is no known set of highlighters to diff against, so the whole
    // document is reset.
    if (oldVisibleRange == null) {
      resetSyntaxHighlighters(appSession, editor, newMode)
      return
    }

    // A null new range resets too, which removes everything and adds nothing.
    if (newVisibleRange == null) {
      resetSyntaxHighlighters(appSession, editor, newMode)
      return
    }

    // Removal covers the union of old and new ranges, so highlighters scrolled out of view are
    // dropped while only the new range is re-lexed. Old (0,100) and new (80,180) remove over
    // (0,180) and add over (80,180).
    val toRemoveFragment = ProperTextRange(
      min(oldVisibleRange.startOffset, newVisibleRange.startOffset),
      max(oldVisibleRange.endOffset, newVisibleRange.endOffset)
    )
    updateSyntaxHighlighters(appSession, editor, toRemoveFragment, newVisibleRange)
  }

  /**
   * Updates the syntax highlighters of the editor with a new range for Lexer highlighting.
   * Removing all its own highlighters,
   * replacing them with new Lexer highlighters while preserving those from other highlighters.
   * Avoids unnecessary changes in overlapping regions.
   *
   * @property session current client app session
   * @property editor editor to update its highlighters
   * @property toRemoveFragment a range for removing all stored syntax highlighters in the the specified range.
   * @property toAddFragment a range for finding and adding new syntax highlighters.
   * If `null`, syntax highlighters will not be added.
   */
  private fun updateSyntaxHighlighters(
    session: ClientAppSession,
    editor: EditorImpl,
    toRemoveFragment: ProperTextRange,
    toAddFragment: ProperTextRange?,
  ) {
    // Any other highlighter type returns before anything, removals included, is touched.
    val lexerHighlighter = editor.highlighter
    // Calculating syntax highlighters ourselves
    if (lexerHighlighter !is LexerEditorHighlighter && lexerHighlighter !is UnifiedEditorHighlighter) {
      return
    }
    val editorMarkup = editor.markupModel

    // Both iterators must be disposed, which the finally block below does even if calculateDiff
    // throws.
    val old = createMarkupIterator(editorMarkup, toRemoveFragment.startOffset, toRemoveFragment.endOffset, editor.document)
    val iterator = if (toAddFragment != null) {
      createLexerIterator(lexerHighlighter, toAddFragment.startOffset, toAddFragment.endOffset, editor.document)
    }
    else {
      EmptySyntaxIterator()
    }
    val (toRemove, toAdd) = try {
      calculateDiff(old, iterator)
    }
    finally {
      old.dispose()
      iterator.dispose()
    }

    // Removals are applied before additions, both batched through the markup contributor where it
    // supports it.
    val contributor = BackendMarkupHost.getInstance(session).getContributor(editor)
    contributor.performInBulkIfPossible(toRemove) {
      editorMarkup.removeHighlighter(it)
    }
    contributor.performInBulkIfPossible(toAdd) { data ->
      val addedHighlighter = editorMarkup.addRangeHighlighterAndChangeAttributes(
        data.textAttributesKeys.last(),
        data.startOffset,
        data.endOffset,
        HighlighterLayer.SYNTAX,
        HighlighterTargetArea.EXACT_RANGE,
        false
      ) { highlighter ->
        highlighter.textAttributesKeys = data.textAttributesKeys
      }

      // The tag lets the removal listener recognise highlighters added here.
      addedHighlighter.putUserData(KEY, Unit)
    }
  }

  private fun createMarkupIterator(
    markup: MarkupModelEx, start: Int, end: Int,
    document: Document,
  ): MarkupBasedSyntaxIterator {
    // slightly widen the range, clamped to the document
    val hStart = max(start - 1, 0)
    val hEnd = min(end + 1, document.textLength)
    val originalMarkupIterator = markup.overlappingIterator(hStart, hEnd)
    // Only highlighters carrying attribute keys enter the diff as existing highlighters, whether
    // or not they carry KEY.
    val linesOnly = FilteringMarkupIterator.create(originalMarkupIterator) {
      it.textAttributesKeys != null
    }
    return MarkupBasedSyntaxIterator(linesOnly)
  }

  private fun createLexerIterator(
    lexerHighlighter: EditorHighlighter,
    start: Int, end: Int,
    document: Document,
  ): LexerBasedSyntaxIterator {
    // slightly widen the range, clamped to the document
    val lStart = max(start - 2, 0)
    val lEnd = min(end + 2, document.textLength)
    return LexerBasedSyntaxIterator(lexerHighlighter, lStart, lEnd)
  }

  private fun performWhenLoaded(lifetime: Lifetime, editor: Editor, action: () -> Unit) {
    // Defers to a later dispatch-thread event and then to editor load completion. Disposal and
    // lifetime are re-checked because either may have ended meanwhile.
    ApplicationManager.getApplication().invokeLater {
      AsyncEditorLoader.performWhenLoaded(editor) {
        if (editor.isDisposed || lifetime.isNotAlive) return@performWhenLoaded
        action()
      }
    }
  }
}
