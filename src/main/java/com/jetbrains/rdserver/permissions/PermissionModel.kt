/*
 * Describes a user's access as four enum levels plus a list of excluded paths, with presets and a
 * factory for building models. combine narrows two models by taking, for each access kind, the
 * constant with the lower ordinal, so the result is never above either input by ordinal. It also
 * unites the excluded paths. writeTo copies the four levels into the protocol's viewable map,
 * keyed by each level's type name with its ordinal as the value. equal and dump look only at the
 * four levels, never at excluded paths.
 */
package com.jetbrains.rdserver.permissions

import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.actions.getTypeName
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import java.nio.file.Path
import kotlin.jvm.JvmStatic

interface PermissionModel {

  /**
   * In combine, lists [a, b] and [b, c] merge to [a, b, c]: duplicates are dropped and first-seen
   * order is kept.
   */
  val excludedFiles: List<Path>
  /**
   * combine compares by ordinal: ordinals 1 and 0 give the constant with ordinal 0, so a lower
   * ordinal counts as the lower level.
   */
  val fileAccess: FileAccessLevel
  val terminalAccess: TerminalAccessLevel
  val runAccess: RunAccessLevel
  val toolWindowAccess: ToolWindowAccessLevel

  /**
   * Takes the lower level (by ordinal) of each access kind and merges the excluded files.
   */
  fun combine(other: PermissionModel): PermissionModel = create(
    excludedFiles = (excludedFiles.toSet() + other.excludedFiles.toSet()).toMutableList(),
    fileAccess = FileAccessLevel.values().first { it.ordinal == minOf(fileAccess.ordinal, other.fileAccess.ordinal) },
    terminalAccess = TerminalAccessLevel.values().first { it.ordinal == minOf(terminalAccess.ordinal, other.terminalAccess.ordinal) },
    runAccess = RunAccessLevel.values().first { it.ordinal == minOf(runAccess.ordinal, other.runAccess.ordinal) },
    toolWindowAccess = ToolWindowAccessLevel.values().first { it.ordinal == minOf(toolWindowAccess.ordinal, other.toolWindowAccess.ordinal) }
  )

  /**
   * Excluded files are not written. Each put replaces any earlier value under the same type-name
   * key and leaves other keys as they are.
   */
  fun writeTo(protocolPermissions: UserPermissionModel) {
    val accessLevels = protocolPermissions.accessLevels
    accessLevels.putAccessLevel(toolWindowAccess)
    accessLevels.putAccessLevel(terminalAccess)
    accessLevels.putAccessLevel(fileAccess)
    accessLevels.putAccessLevel(runAccess)
  }

  /**
   * Only the ordinal is stored, so the receiving side has to use the same enum order to decode it.
   */
  private fun IMutableViewableMap<String, Int>.putAccessLevel(level: AccessLevelMarker) {
    put(level.getTypeName(), level.ordinal)
  }

  fun dump() = "FileAccess=$fileAccess TerminalAccess=$terminalAccess RunAccess=$runAccess ToolWindowAccess=$toolWindowAccess"

  /**
   * Two models with different excluded paths but equal levels compare as equal.
   */
  fun equal(model: PermissionModel) =
    fileAccess == model.fileAccess &&
    terminalAccess == model.terminalAccess &&
    runAccess == model.runAccess &&
    toolWindowAccess == model.toolWindowAccess

  companion object {
    /**
     * Read-only preset: file and run access are read-only, while terminal and tool windows are
     * disabled.
     */
    @JvmStatic
    val READONLY: PermissionModel = object : PermissionModel {
      override val excludedFiles = emptyList<Path>()
      override val fileAccess = FileAccessLevel.Readonly
      override val terminalAccess = TerminalAccessLevel.Disabled
      override val runAccess = RunAccessLevel.Readonly
      override val toolWindowAccess = ToolWindowAccessLevel.Disabled
    }

    /**
     * Same as READONLY except that file access is full.
     */
    @JvmStatic
    val EDIT_FILES: PermissionModel = object : PermissionModel {
      override val excludedFiles = emptyList<Path>()
      override val fileAccess = FileAccessLevel.FullAccess
      override val terminalAccess = TerminalAccessLevel.Disabled
      override val runAccess = RunAccessLevel.Readonly
      override val toolWindowAccess = ToolWindowAccessLevel.Disabled
    }

    /**
     * Every access kind is FullAccess; ControllerPermissionInitializer writes this preset for
     * controller sessions.
     */
    @JvmStatic
    val FULL_ACCESS: PermissionModel = object : PermissionModel {
      override val excludedFiles = emptyList<Path>()
      override val fileAccess = FileAccessLevel.FullAccess
      override val terminalAccess = TerminalAccessLevel.FullAccess
      override val runAccess = RunAccessLevel.FullAccess
      override val toolWindowAccess = ToolWindowAccessLevel.FullAccess
    }

    /**
     * The defaults equal READONLY's levels, so create() with no arguments matches READONLY under
     * equal.
     */
    @JvmStatic
    fun create(
      excludedFiles: List<Path> = emptyList(),
      fileAccess: FileAccessLevel = FileAccessLevel.Readonly,
      terminalAccess: TerminalAccessLevel = TerminalAccessLevel.Disabled,
      runAccess: RunAccessLevel = RunAccessLevel.Readonly,
      toolWindowAccess: ToolWindowAccessLevel = ToolWindowAccessLevel.Disabled
    ): PermissionModel =
      object : PermissionModel {
        // The passed list itself becomes the field value.
        override val excludedFiles: List<Path> = excludedFiles
        override val fileAccess: FileAccessLevel = fileAccess
        override val terminalAccess: TerminalAccessLevel = terminalAccess
        override val runAccess: RunAccessLevel = runAccess
        override val toolWindowAccess: ToolWindowAccessLevel = toolWindowAccess
      }
  }
}
