/*
 * Mirrors a project's debugger pin-to-top items onto a protocol model. When the model extension is
 * created, the code first fires an add signal for each item already pinned, then listens to the
 * pin manager and forwards each later addition or removal. The receiver therefore gets the
 * existing set first and then the changes. Both steps run in one UI-thread block launched on the
 * extension lifetime.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.xdebugger.impl.pinned.items.PinnedItemInfo
import com.intellij.xdebugger.impl.pinned.items.XDebuggerPinToTopListener
import com.intellij.xdebugger.impl.pinned.items.XDebuggerPinToTopManager
import com.jetbrains.rd.ide.model.PinToTopInfo
import com.jetbrains.rd.ide.model.PinToTopModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class BackendPinToTopProtocolListener : SolutionExtListener<PinToTopModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: PinToTopModel) {
    lifetime.launchOnUi {
      // Replays the items that were pinned before the model existed.
      for (pinnedItemInfo in XDebuggerPinToTopManager.getInstance(session.project).pinnedItemInfos) {
        model.addPinToTopInfo.fire(PinToTopInfo(pinnedItemInfo.parentTag, pinnedItemInfo.memberName))
      }

      // Registered against the extension lifetime, so the listener goes away together with the model.
      XDebuggerPinToTopManager.getInstance(session.project).addListener(object : XDebuggerPinToTopListener {
        override fun onPinnedItemAdded(info: PinnedItemInfo) {
          model.addPinToTopInfo.fire(PinToTopInfo(info.parentTag, info.memberName))
        }

        // The removal carries the same parent tag and member name pair as the add, so the receiver
        // can match it to the earlier entry.
        override fun onPinnedItemRemoved(info: PinnedItemInfo) {
          model.removePinToTopInfo.fire(PinToTopInfo(info.parentTag, info.memberName))
        }
      }, lifetime.createNestedDisposable())
    }
  }
}
