// Stand-in for the IDE platform: the undo manager base of split mode, whose undo and redo a frontend may request.
package com.intellij.platform.undo.split

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem

abstract class RdUndoManagerBase(componentManager: ComponentManager?) : UndoManagerImpl(componentManager)

/** Tells the frontend that the undo stacks of a file (or the global ones for none) no longer match: sizes of -1. */
fun undoCorruptionItem(fileId: RdFileId?): RdStackSizeItem = RdStackSizeItem(fileId, -1, -1)
