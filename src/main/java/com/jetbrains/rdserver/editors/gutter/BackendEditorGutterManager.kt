/*
 * Mirrors an editor's gutter text annotations and line-number converters to a remote client
 * through a protocol model. A host listener creates one manager per editor whenever the client
 * supplies an annotations model. The manager then announces the gutter's providers, subscribes to
 * gutter changes and installs handlers for client requests. Each provider gets an integer id held
 * in two inverse maps that must change together, and the client only ever sees these ids. Requests
 * carry a range in a possibly older document version, which is shifted to the current version,
 * clamped to the document, and answered line by line, stamped with the current version.
 */
package com.jetbrains.rdserver.editors.gutter

import com.intellij.diff.util.DiffLineNumberConverter
import com.intellij.internal.statistic.service.fus.collectors.UIEventLogger
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorGutterAction
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorGutterListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.ex.lineNumber.getStandardLineNumberConverter
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.CustomLineNumbers
import com.jetbrains.rd.ide.model.DoProviderActionData
import com.jetbrains.rd.ide.model.DocumentPositionInfo
import com.jetbrains.rd.ide.model.EditorGutterTextAnnotationsModel
import com.jetbrains.rd.ide.model.LineAnnotationPersistenceModel
import com.jetbrains.rd.ide.model.LineAnnotationStateModel
import com.jetbrains.rd.ide.model.LineNumbersStateModel
import com.jetbrains.rd.ide.model.LinesAnnotationsModel
import com.jetbrains.rd.ide.model.LinesNumbersModel
import com.jetbrains.rd.ide.model.rdGutterModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import java.awt.Color
import java.util.ArrayList
import java.util.LinkedHashMap

class BackendEditorGutterManager(
  private val editorLifetime: Lifetime,
  private val editor: Editor,
  private val gutterEx: EditorGutterComponentEx,
  private val protocolGutter: EditorGutterTextAnnotationsModel,
  private val documentSynchronizer: DocumentSynchronizer
) : EditorGutterListener {

  /**
   * Runs when an editor is bound to a client text control and wires a gutter manager to that
   * editor's protocol model.
   */
  class MyEditorHostListener : BackendEditorHostListener {

    override fun editorBound(
      lifetime: Lifetime,
      appSession: ClientAppSession,
      projectSession: ClientProjectSession?,
      textControlId: TextControlId,
      editorModel: TextControlModel,
      editor: Editor
    ) {
      if (LOG.isTraceEnabled) {
        LOG.trace("editorBound() called: editor=$editor")
      }
      val gutter = editor.gutter
      // The manager needs the extended gutter for its listener registration, its annotation list
      // and its converters; without it an error is logged and nothing is wired.
      if (gutter !is EditorGutterComponentEx) {
        LOG.error(IllegalStateException(
          "It is not possible to register BackendEditorGutterManager because `editor.gutter` " +
            "is not an instance of EditorGutterComponentEx class: editor=$editor, gutter=$gutter"))
        return
      }
      val documentId: RdDocumentId = textControlId.documentId
      // Without a synchronizer no offsets could be shifted between versions, so no manager is
      // made.
      val documentSynchronizer: DocumentSynchronizer = documentId.toSynchronizerOrNull(appSession) ?: return

      // A fresh manager, with fresh ids, is built for each annotations model value delivered while
      // the lifetime lasts.
      editorModel.rdGutterModel.textAnnotationsModel.advise(lifetime) { protocolGutter ->
        val manager = BackendEditorGutterManager(
          editorLifetime = lifetime,
          editor = editor,
          gutterEx = gutter,
          protocolGutter = protocolGutter,
          documentSynchronizer = documentSynchronizer
        )
        manager.performAfterInitiationActivities()
      }
    }
  }

  /**
   * Maps offsets sent in an older client document version onto the current document.
   */
  private val shifter: IDocumentRangeShifter = documentSynchronizer.createRangeShifter()

  //region Providers Ids

  private var _providersIdCounter = 0
  /**
   * Inverse of providersIds2Providers: one is used to answer requests, the other to resolve
   * clicks, so every add or remove must touch both.
   */
  private val providers2ProvidersIds: MutableMap<TextAnnotationGutterProvider, Int> = LinkedHashMap()
  private val providersIds2Providers: MutableMap<Int, TextAnnotationGutterProvider> = LinkedHashMap()

  /**
   * Ids start at 0 and only grow, so a provider that is removed and added again gets a new id.
   */
  private fun getUniqueProviderId(): Int = _providersIdCounter++

  //endregion

  private val document: Document
    get() = editor.document

  /**
   * Providers are announced before the request handlers exist, and the final call sends the
   * initial line-number mode.
   */
  private fun performAfterInitiationActivities() {
    startListeningDocument()
    startListeningProtocol()
    lineNumberConvertersChanged()
  }

  private fun startListeningDocument() {
    // For a disposed editor no providers are announced and no listener is added, though the
    // protocol handlers are still installed.
    if (editor.isDisposed) return

    // Announce the annotations already present in the gutter to the client, in the gutter's order.
    val textAnnotations: Collection<TextAnnotationGutterProvider> = gutterEx.textAnnotations

    textAnnotations.forEach { provider: TextAnnotationGutterProvider ->
      textAnnotationAdded(provider)
    }

    // The listener is removed when the editor lifetime terminates.
    gutterEx.addEditorGutterListener(this, editorLifetime.createNestedDisposable())
  }

  private fun startListeningProtocol() {

    protocolGutter.getLinesAnnotations.set { annotationsPositionInfo: DocumentPositionInfo ->
      val oldVersion: AbstractDocumentVersion = annotationsPositionInfo.docVersion
      val oldRange: RdTextRange = annotationsPositionInfo.range

      // The start is shifted with false and the end with true as the last argument.
      val startOffset: Int = shifter.shiftOnePoint(oldVersion, oldRange.startOffset, false)

      val startOffsetFixed: Int = when {
        // Clamps into the document: with textLength 100, a shifted start of 120 becomes 100 and -5
        // becomes 0.
        startOffset < 0 -> 0
        startOffset > document.textLength -> document.textLength
        else -> startOffset
      }

      val endOffset: Int = shifter.shiftOnePoint(oldVersion, oldRange.endOffset, true)

      val endOffsetFixed = when {
        // A negative end collapses onto the start, so a request shifted to start 40 and end -1
        // covers only the line holding offset 40.
        endOffset < 0 -> startOffsetFixed
        endOffset > document.textLength -> document.textLength
        else -> endOffset
      }

      val startLineNumber: Int = document.getLineNumber(startOffsetFixed)
      val endLineNumber: Int = document.getLineNumber(endOffsetFixed)

      val lineAnnotationsStatesModels: MutableList<LineAnnotationStateModel> = ArrayList()

      // Providers the manager never announced have no id and are skipped.
      for (provider in editor.gutter.textAnnotations) {
        val providerId: Int = providers2ProvidersIds[provider] ?: continue

        // The line range is inclusive, so each known provider adds one entry per line, giving
        // providers times lines entries.
        for (lineNumber in startLineNumber..endLineNumber) {
          val lineText: String? = provider.getLineText(lineNumber, editor)
          val color: ColorKey? = provider.getColor(lineNumber, editor)
          val bgColor: Color? = provider.getBgColor(lineNumber, editor)
          val tooltip: String? = provider.getToolTip(lineNumber, editor)
          lineAnnotationsStatesModels.add(LineAnnotationStateModel(
            providerId,
            LineAnnotationPersistenceModel(lineText, color?.toModel(), bgColor?.toModel(), tooltip),
            document.getLineStartOffset(lineNumber),
            document.getLineEndOffset(lineNumber)
          ))
        }
      }

      // Stamped with the current version so the client can relate the returned line offsets to its
      // own copy of the document.
      LinesAnnotationsModel(documentSynchronizer.version, lineAnnotationsStatesModels)
    }

    protocolGutter.getCustomLineNumbers.set { linesPositionInfo: DocumentPositionInfo ->

      val oldVersion: AbstractDocumentVersion = linesPositionInfo.docVersion
      val oldRange: RdTextRange = linesPositionInfo.range

      val startOffset: Int = shifter.shiftOnePoint(oldVersion, oldRange.startOffset, false)

      val startOffsetFixed = when {
        startOffset < 0 -> 0
        startOffset > document.textLength -> document.textLength
        else -> startOffset
      }

      val endOffset: Int = shifter.shiftOnePoint(oldVersion, oldRange.endOffset, true)

      // Same clamping as the annotations request: a negative end falls back to the clamped start.
      val endOffsetFixed = when {
        endOffset < 0 -> startOffsetFixed
        endOffset > document.textLength -> document.textLength
        else -> endOffset
      }

      val startLineNumber: Int = document.getLineNumber(startOffsetFixed)
      val endLineNumber: Int = document.getLineNumber(endOffsetFixed)

      // The additional converter may be null, in which case every second string and the second
      // maximum are null.
      val primaryConverter = gutterEx.primaryLineNumberConverter
      val additionalConverter = gutterEx.additionalLineNumberConverter

      val lineNumbersStatesModels: MutableList<LineNumbersStateModel> = ArrayList()

      for (lineNumber in startLineNumber..endLineNumber) {
        lineNumbersStatesModels.add(LineNumbersStateModel(
          primaryConverter.convertToString(lineNumber),
          additionalConverter?.convertToString(lineNumber),
          document.getLineStartOffset(lineNumber),
          document.getLineEndOffset(lineNumber)
        ))
      }

      // The maximum line-number strings are sent along with the per-line strings for the requested
      // range.
      LinesNumbersModel(
        primaryConverter.getMaxLineNumberString(editor),
        additionalConverter?.getMaxLineNumberString(editor),
        documentSynchronizer.version,
        lineNumbersStatesModels
      )
    }

    protocolGutter.doProviderAction.advise(editorLifetime) { data: DoProviderActionData ->
      val (providerId: Int, annotationsPositionInfo: DocumentPositionInfo) = data

      // A stale id or a provider without an action makes the click a no-op.
      val provider: TextAnnotationGutterProvider = providersIds2Providers[providerId] ?: return@advise
      val action: EditorGutterAction = gutterEx.getAction(provider) ?: return@advise

      val oldVersion: AbstractDocumentVersion = annotationsPositionInfo.docVersion
      val oldRange: RdTextRange = annotationsPositionInfo.range

      val startOffset: Int = shifter.shiftOnePoint(
        oldVersion,
        oldRange.startOffset,
        false
      )

      // Unlike the two requests, an out-of-range offset drops the click instead of clamping it, so
      // no action runs on a guessed line.
      val startOffsetFixed: Int = when {
        startOffset < 0 -> return@advise
        startOffset > document.textLength -> return@advise
        else -> startOffset
      }

      val lineNumber: Int = editor.document.getLineNumber(startOffsetFixed)
      // The click is logged as a usage event with the provider class before the action runs.
      UIEventLogger.EditorAnnotationClicked.log(editor.project, provider.javaClass)
      action.doAction(lineNumber)
    }
  }

  //region gutterEx.EditorGutterListener

  override fun textAnnotationAdded(provider: TextAnnotationGutterProvider) {
    // Called both for providers already present at start-up and for ones the gutter adds later.
    val providerId = getUniqueProviderId()
    providers2ProvidersIds[provider] = providerId
    providersIds2Providers[providerId] = provider
    protocolGutter.onProviderAdded.fire(providerId)
  }

  override fun textAnnotationRemoved(provider: TextAnnotationGutterProvider) {
    // Removing a provider that was never announced logs an error and fires nothing.
    val providerId: Int = providers2ProvidersIds[provider] ?: run {
      LOG.error(IllegalStateException("provider=$provider"))
      return
    }
    providers2ProvidersIds.remove(provider)
    providersIds2Providers.remove(providerId)
    protocolGutter.onProviderRemoved.fire(providerId)
  }

  override fun lineNumberConvertersChanged() {
    // An additional converter always yields BOTH; otherwise a primary converter that differs from
    // the default yields PRIMARY, and NONE remains.
    val mode: CustomLineNumbers = when {
      gutterEx.additionalLineNumberConverter != null -> CustomLineNumbers.BOTH

      !isConverterMatchesDefault(gutterEx.primaryLineNumberConverter) -> CustomLineNumbers.PRIMARY

      else -> CustomLineNumbers.NONE
    }
    protocolGutter.customLineNumbers.set(mode)
  }

  //endregion

  companion object {
    private val LOG: Logger = Logger.getInstance(BackendEditorGutterManager::class.java)
  }

  private fun isConverterMatchesDefault(converter: LineNumberConverter): Boolean {
    // A diff converter counts as default only while it has no custom line numbers.
    if (converter is DiffLineNumberConverter) {
      return !converter.hasCustomLineNumbers()
    }

    val lineNumerationType: EditorSettings.LineNumerationType = editor.settings.lineNumerationType
    // Any other converter is compared by equality with the standard converter for the editor's
    // numeration type.
    return converter == getStandardLineNumberConverter(lineNumerationType)
  }

  private fun LineNumberConverter.convertToString(lineNumber: Int): String? {
    if (this is DiffLineNumberConverter) {
      // Diff converters are formatted through their own implementation with false; all others use
      // the editor-aware conversion.
      return convertLineNumberToStringImpl(lineNumber, false)
    }
    else {
      return convertLineNumberToString(editor,lineNumber)
    }
  }
}
