// Stand-in for the IDE platform: hears that the hints of a declarative inlay changed.
package com.intellij.codeInsight.hints.declarative.impl;

import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase;
import com.intellij.openapi.editor.Inlay;
import com.intellij.util.messages.Topic;

import java.util.List;

public interface DeclarativeInlayUpdateListener {
  Topic<DeclarativeInlayUpdateListener> TOPIC = new Topic<>(DeclarativeInlayUpdateListener.class);

  void afterModelUpdate(Inlay<? extends DeclarativeInlayRendererBase<?>> inlay, List<InlayData> oldModel, List<InlayData> newModel);
}
