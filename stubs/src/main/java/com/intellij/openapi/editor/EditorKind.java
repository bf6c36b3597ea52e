// Stand-in for the IDE platform: what an editor is used for.
package com.intellij.openapi.editor;

/**
 * The platform has more kinds, such as CONSOLE and PREVIEW.
 */
public enum EditorKind { MAIN_EDITOR, DIFF }
