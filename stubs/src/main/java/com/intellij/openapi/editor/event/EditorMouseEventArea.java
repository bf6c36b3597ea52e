// Stand-in for the IDE platform: the part of an editor a mouse event hit.
package com.intellij.openapi.editor.event;

public enum EditorMouseEventArea { EDITING_AREA, LINE_NUMBERS_AREA, ANNOTATIONS_AREA, LINE_MARKERS_AREA, FOLDING_OUTLINE_AREA }
