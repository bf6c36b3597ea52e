// Stand-in for the IDE platform: the undo manager base of split mode, whose undo and redo a frontend may request.
package com.intellij.platform.undo.split

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.components.ComponentManager

abstract class RdUndoManagerBase(componentManager: ComponentManager?) : UndoManagerImpl(componentManager)
