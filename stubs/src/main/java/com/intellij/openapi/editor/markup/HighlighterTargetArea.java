// Stand-in for the IDE platform: whether a highlighter covers its exact range or whole lines.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }
