// Stand-in for the IDE platform: what draws an inlay (its painting is not done here).
package com.intellij.openapi.editor;

public interface EditorCustomElementRenderer {
}
