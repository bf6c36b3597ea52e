package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion

/**
 * A port suggestion of a run or debug session, as the port actions see it.
 */
class SuggestionHolder(val suggestion: PortForwardingSuggestion) : Suggestion {
  /**
   * Read from the wrapped suggestion on every access, not copied when the holder is made.
   */
  override val suggestedHostPort: Int get() = suggestion.suggestedHostPort
}
