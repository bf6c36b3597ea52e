// Stand-in for the generated protocol models: the UI context a client reports to the host (what has focus, which text control and document).
package com.jetbrains.ide.model.uicontext

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap

/** The values of some context keys, as the client reported them. */
data class UiContext(val values: Map<ContextKey, String>)

class UiContextModel : RdExtBase() {
  /** The client's current value of each key it reports. */
  val current: RdMap<ContextKey, String> = bindableChild("current", RdMap())
}

fun IProtocol.getUiContextModel(): UiContextModel = getOrCreateExtension(UiContextModel::class) { UiContextModel() }
