// Stand-in for the IDE platform: a page of the colour scheme settings for a language: its keys and a demo text with highlighting tags.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import java.util.Map;

public interface ColorSettingsPage {
  ExtensionPointName<ColorSettingsPage> EP_NAME = new ExtensionPointName<>("com.intellij.colorSettingsPage", ColorSettingsPage.class);

  String getDisplayName();

  /** The page's id: its display name unless it says otherwise. */
  default String getId() { return getDisplayName(); }

  String getDemoText();

  SyntaxHighlighter getHighlighter();

  AttributesDescriptor[] getAttributeDescriptors();

  ColorDescriptor[] getColorDescriptors();

  /** Tags of the demo text and the keys they highlight. */
  Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap();

  default Map<String, TextAttributesKey> getAdditionalInlineElementToDescriptorMap() { return null; }

  default Map<String, ColorKey> getAdditionalHighlightingTagToColorKeyMap() { return null; }
}
