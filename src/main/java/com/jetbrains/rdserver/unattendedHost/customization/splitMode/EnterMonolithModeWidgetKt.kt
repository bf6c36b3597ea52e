/*
 * Holds the id shared by the monolith-mode widget and its factory.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

internal const val ID = "EnterMonolithModeWidget"
