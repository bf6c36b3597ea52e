// Stand-in for the generated protocol models: the hints a client shows for the host.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal

/** What hides a hint, and after how many milliseconds it goes by itself (0: never). */
data class BeHintSettings(val displayFlags: List<BeHintDisplayFlags>, val timeout: Int)

class BeHint(val content: BeControl, val settings: BeHintSettings) : RdBindableBase() {
  val context: RdOptionalProperty<BePopupPositionContext> = bindableChild("context", RdOptionalProperty())
  /** Fired by whichever side hides the hint. */
  val onHidden: RdSignal<Unit> = bindableChild("onHidden", RdSignal())
}

class BeHintCollection : RdBindableBase() {
  val hints: RdMap<Int, BeHint> = bindableChild("hints", RdMap())
  val hideHints: RdSignal<HideHintsOptions> = bindableChild("hideHints", RdSignal())
  val hideAllHints: RdSignal<Unit> = bindableChild("hideAllHints", RdSignal())
}
