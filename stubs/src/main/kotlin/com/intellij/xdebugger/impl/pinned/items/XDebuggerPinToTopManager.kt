// Stand-in for the IDE platform: the debugger members the user pinned to the top of their parent, with listeners.
package com.intellij.xdebugger.impl.pinned.items

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** A member (memberName) of values of a type (parentTag). */
data class PinnedItemInfo(val parentTag: String, val memberName: String)

interface XDebuggerPinToTopListener {
  fun onPinnedItemAdded(info: PinnedItemInfo)
  fun onPinnedItemRemoved(info: PinnedItemInfo)
}

@Service(Service.Level.PROJECT)
class XDebuggerPinToTopManager {
  private val items = LinkedHashSet<PinnedItemInfo>()
  private val listeners = CopyOnWriteArrayList<XDebuggerPinToTopListener>()

  val pinnedItemInfos: List<PinnedItemInfo>
    get() = synchronized(items) { items.toList() }

  fun addListener(listener: XDebuggerPinToTopListener, disposable: Disposable) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }

  fun addItemInfo(info: PinnedItemInfo) {
    if (synchronized(items) { items.add(info) }) listeners.forEach { it.onPinnedItemAdded(info) }
  }

  fun removeItemInfo(info: PinnedItemInfo) {
    if (synchronized(items) { items.remove(info) }) listeners.forEach { it.onPinnedItemRemoved(info) }
  }

  companion object {
    fun getInstance(project: Project): XDebuggerPinToTopManager = project.getService(XDebuggerPinToTopManager::class.java)
  }
}
