// Stand-in for the protocol library's IDE integration: shared constants.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters that user names shown to others may not contain. */
  val notAllowedNameCharactersRegex = Regex("[^\\p{L}\\p{N}\\s\\-_.@']")
}
