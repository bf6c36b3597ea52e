// Stand-in for the IDE platform: documentation comments shown rendered in the editor (their items, renderer and manager).
package com.intellij.codeInsight.documentation.render

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

/** One rendered comment: the highlighter over its text, the fold region that shows it rendered, and the text shown. */
class DocRenderItem(val editor: Editor, val highlighter: RangeHighlighter, textToRender: String?) {
  @Volatile
  var textToRender: String? = textToRender
    internal set

  @Volatile
  var foldRegion: CustomFoldRegion? = null

  /** What the rendered comment documents, for following its links. */
  @Volatile
  var inlineDocumentationTarget: DocumentationTarget? = null
}

/** Draws the fold region of a rendered comment. */
class DocRenderer(val item: DocRenderItem) : CustomFoldRegionRenderer

abstract class DocRenderItemManager {
  abstract fun isRenderedDocHighlighter(highlighter: RangeHighlighter): Boolean

  companion object {
    @JvmStatic
    fun getInstance(): DocRenderItemManager = ApplicationManager.getApplication().getService(DocRenderItemManagerImpl::class.java)
  }
}

/** Keeps the rendered comments of all editors and tells listeners when their texts change. */
@Service(Service.Level.APP)
class DocRenderItemManagerImpl : DocRenderItemManager() {
  interface Listener {
    fun itemsTextChanged(editor: Editor, items: Collection<DocRenderItem>)
  }

  private val items = CopyOnWriteArrayList<DocRenderItem>()

  fun addItem(item: DocRenderItem) {
    items.addIfAbsent(item)
  }

  /** Shows the item rendered: the lines of its comment fold into a custom region drawn by a [DocRenderer]. */
  fun render(item: DocRenderItem) {
    val foldingModel = item.editor.foldingModel as FoldingModelEx
    val document = item.editor.document
    foldingModel.runBatchFoldingOperation {
      item.foldRegion = foldingModel.addCustomLinesFolding(document.getLineNumber(item.highlighter.startOffset),
                                                           document.getLineNumber(item.highlighter.endOffset), DocRenderer(item))
    }
  }

  fun updateText(item: DocRenderItem, text: String?) {
    item.textToRender = text
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).itemsTextChanged(item.editor, listOf(item))
  }

  override fun isRenderedDocHighlighter(highlighter: RangeHighlighter): Boolean = items.any { it.highlighter === highlighter }

  companion object {
    @JvmField
    val TOPIC = Topic(Listener::class.java)
  }
}
