// Stand-in for the IDE platform: the gutter component of an editor, with its annotations and line number converters.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.EditorGutter;
import com.intellij.openapi.editor.EditorGutterAction;
import com.intellij.openapi.editor.LineNumberConverter;
import com.intellij.openapi.editor.TextAnnotationGutterProvider;
import com.intellij.openapi.editor.impl.EditorGutterListener;
import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
  public static final DataKey<Integer> LOGICAL_LINE_AT_CURSOR = DataKey.create("EditorGutter.LOGICAL_LINE_AT_CURSOR");

  public abstract Editor getEditor();

  public abstract EditorGutterAction getAction(TextAnnotationGutterProvider provider);

  public abstract void addEditorGutterListener(EditorGutterListener listener, Disposable parentDisposable);

  public abstract LineNumberConverter getPrimaryLineNumberConverter();

  public abstract LineNumberConverter getAdditionalLineNumberConverter();

  public abstract boolean isPaintBackground();

  public abstract void setPaintBackground(boolean value);

  public abstract int getLineMarkerAreaOffset();

  public abstract int getLineMarkerFreePaintersAreaOffset();
}
