@file:JvmName("FallbackToolWindowExtractorVetoerKt")

package com.jetbrains.rdserver.toolWindow

/**
 * These ids use fallback mode for every session, except Debug when the Lux debugger is on.
 */
internal val supportedToolWindows = setOf(
  "Problems",
  "Terminal",
  "Project",
  "Favorites",
  "Event Log",
  "Debug",
  "Internal",
  "Code With Me",
  "Notifications",
  "documentation.v2",
)

// Tool windows that use the fallback mode only for non-owner sessions
internal val guestOnlyFallbackToolWindows = setOf("Find", "Build")
