// Stand-in for the IDE platform: a colour settings page whose language supports rainbow (semantic) highlighting.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import java.util.Map;

public interface RainbowColorSettingsPage extends ColorSettingsPage {
  /** Tags of the demo text for rainbow highlighting, and their keys. */
  default Map<String, TextAttributesKey> getRainbowDescriptors() { return Map.of(); }
}
