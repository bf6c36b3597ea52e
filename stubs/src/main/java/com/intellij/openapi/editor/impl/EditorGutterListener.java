// Stand-in for the IDE platform: told when gutter annotations or line number converters change.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.TextAnnotationGutterProvider;
import java.util.EventListener;

public interface EditorGutterListener extends EventListener {
  default void textAnnotationAdded(TextAnnotationGutterProvider provider) { }

  default void textAnnotationRemoved(TextAnnotationGutterProvider provider) { }

  default void lineNumberConvertersChanged() { }
}
