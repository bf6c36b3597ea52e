// Stand-in for the protocol library's IDE integration: what a client may do, per kind of access, from least to most.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessLevelMarker

enum class FileAccessLevel : AccessLevelMarker { Readonly, FullAccess }

enum class TerminalAccessLevel : AccessLevelMarker { Disabled, FullAccess }

enum class RunAccessLevel : AccessLevelMarker {
  Disabled, Readonly, FullAccess;

  fun asToolWindowAccessLevel(): ToolWindowAccessLevel = ToolWindowAccessLevel.valueOf(name)
}

enum class ToolWindowAccessLevel : AccessLevelMarker { Disabled, Readonly, FullAccess }
