// Stand-in for the IDE platform: the renderer of declarative inlay hints, which holds their data.
package com.intellij.codeInsight.hints.declarative.impl.inlayRenderer

import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayUpdateListener
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.openapi.editor.Inlay

/** Draws the hints of one inlay; a model update tells the project's [DeclarativeInlayUpdateListener]s. */
open class DeclarativeInlayRendererBase<Model>(inlayData: List<InlayData>) {
  @Volatile
  private var inlayData: List<InlayData> = inlayData.toList()

  open fun toInlayData(needUpToDateOffsets: Boolean): List<InlayData> = inlayData

  fun updateModel(inlay: Inlay<out DeclarativeInlayRendererBase<*>>, newData: List<InlayData>) {
    val old = inlayData
    inlayData = newData.toList()
    inlay.editor.project?.messageBus?.syncPublisher(DeclarativeInlayUpdateListener.TOPIC)
      ?.afterModelUpdate(inlay, old.toMutableList(), inlayData.toMutableList())
  }
}

