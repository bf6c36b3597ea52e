// Stand-in for the IDE platform: draws a custom fold region.
package com.intellij.openapi.editor;

public interface CustomFoldRegionRenderer { }
