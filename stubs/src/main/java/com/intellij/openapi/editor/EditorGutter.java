// Stand-in for the IDE platform: the gutter of an editor, with its text annotations.
package com.intellij.openapi.editor;

import java.util.List;

public interface EditorGutter {
  List<TextAnnotationGutterProvider> getTextAnnotations();
}
