/*
 * Converts range highlighters that carry a line marker renderer into protocol
 * LineMarkerHighlighterModel instances. createModel expects accept to have returned true for the
 * same highlighter. Only default and filling renderers are translated, through toModel extensions
 * that record attributes, sizes and the renderer's qualified class name. Range, layer and position
 * data are copied from the highlighter.
 */
package com.jetbrains.rdserver.daemon.highlighters.lineMarkers

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.ActiveGutterRenderer
import com.intellij.openapi.editor.markup.DefaultLineMarkerRenderer
import com.intellij.openapi.editor.markup.FillingLineMarkerRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DefaultLineMarkerRendererModel
import com.jetbrains.rd.ide.model.FillingLineMarkerRendererModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerPosition
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.daemon.BackendHighlighterModelCreator
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.toModel

internal class BackendLineMarkerModelCreator : BackendHighlighterModelCreator {
  /**
   * Computed once per creator and sent as the renderer id in every DefaultLineMarkerRendererModel.
   */
  private val DEFAULT_RENDERER_ID: String = DefaultLineMarkerRenderer::class.qualifiedName!!

  override fun accept(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): Boolean = highlighter.lineMarkerRenderer != null

  override fun createModel(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    val renderer = highlighter.lineMarkerRenderer!! // should exist here

    // Any other renderer type yields null, so accept can admit a highlighter that still produces
    // no model.
    val rendererModel = when(renderer) {
      is DefaultLineMarkerRenderer -> renderer.toModel()
      is FillingLineMarkerRenderer -> renderer.toModel()
      else -> return null
    }

    // The RIGHT fallback matches the one the click handler uses when it places its mouse event.
    val position = (renderer as? LineMarkerRendererEx)?.position?.let { toModel(it) } ?: LineMarkerPosition.RIGHT

    // isActive mirrors the ActiveGutterRenderer check that the extension handler requires for
    // clicks and tooltips. isEditorGutterRegistration is true only for the EXACT_RANGE target
    // area.
    val lineMarkerHighlighterModel = LineMarkerHighlighterModel(
      renderer = rendererModel,
      position = position,
      isActive = renderer is ActiveGutterRenderer,
      layer = highlighter.layer,
      isEditorGutterRegistration = highlighter.targetArea == HighlighterTargetArea.EXACT_RANGE,
      documentVersion = contributor.documentVersion as AbstractDocumentVersion,
      isGreedyToLeft = highlighter.isGreedyToLeft,
      isGreedyToRight = highlighter.isGreedyToRight,
      isThinErrorStripeMark = highlighter.isThinErrorStripeMark,
      properties = PROPERTIES,
      textDecorationAttributes = highlighter.textAttributesKey?.toModel(),
      hyperlinkAttributes = null,
      id = highlighter.id,
      startOffset = highlighter.startOffset,
      endOffset = highlighter.endOffset,
    )

    return lineMarkerHighlighterModel
  }

  fun DefaultLineMarkerRenderer.toModel() : DefaultLineMarkerRendererModel {
    return DefaultLineMarkerRendererModel(
      attributesKey.toModel(),
      thickness,
      depth,
      DEFAULT_RENDERER_ID
    )
  }

  /**
   * Unlike DEFAULT_RENDERER_ID, this class name is looked up on every call. The icon is converted
   * only when present.
   */
  fun FillingLineMarkerRenderer.toModel() : FillingLineMarkerRendererModel {
    return FillingLineMarkerRendererModel(
      textAttributesKey.toModel(),
      icon?.toModel(),
      maxWidth,
      FillingLineMarkerRenderer::class.qualifiedName!!
    )
  }

  companion object {
    /**
     * This single property set is shared by every model this creator builds.
     */
    private val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.LINE_MARKER")
  }
}
