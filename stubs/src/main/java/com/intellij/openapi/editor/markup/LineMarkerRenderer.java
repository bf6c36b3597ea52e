// Stand-in for the IDE platform: paints a highlighter's mark in the gutter.
package com.intellij.openapi.editor.markup;

public interface LineMarkerRenderer { }
