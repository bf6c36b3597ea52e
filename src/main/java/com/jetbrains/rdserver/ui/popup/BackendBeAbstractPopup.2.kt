package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.ui.awt.AnchoredPoint
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IViewableMap

/**
 * Runs handler once for each removal of the entry whose key equals id, until lifetime ends;
 * additions and other keys are ignored. The handler gets the removed value.
 */
fun <K, V> IViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, id: K, modalityState: ModalityState, handler: (data: V) -> Unit) {
    adviseAddRemove(lifetime) { addRemove, key, data ->
        if (key == id && addRemove == AddRemove.Remove) {
            // Deferred to the UI thread under the given modality, so handler never runs inside the
            // map's change notification.
            ApplicationManager.getApplication().invokeLater({ handler(data) }, modalityState)
        }
    }
}

private fun AnchoredPoint.Anchor.toBeComponentAnchor(): BeComponentAnchor {
    // Exhaustive over all nine anchors; the four edge anchors map to their MIDDLE counterparts.
    return when (this) {
        AnchoredPoint.Anchor.CENTER -> BeComponentAnchor.CENTER
        AnchoredPoint.Anchor.LEFT -> BeComponentAnchor.LEFT_MIDDLE
        AnchoredPoint.Anchor.RIGHT -> BeComponentAnchor.RIGHT_MIDDLE
        AnchoredPoint.Anchor.TOP -> BeComponentAnchor.TOP_MIDDLE
        AnchoredPoint.Anchor.BOTTOM -> BeComponentAnchor.BOTTOM_MIDDLE
        AnchoredPoint.Anchor.TOP_LEFT -> BeComponentAnchor.TOP_LEFT
        AnchoredPoint.Anchor.BOTTOM_LEFT -> BeComponentAnchor.BOTTOM_LEFT
        AnchoredPoint.Anchor.TOP_RIGHT -> BeComponentAnchor.TOP_RIGHT
        AnchoredPoint.Anchor.BOTTOM_RIGHT -> BeComponentAnchor.BOTTOM_RIGHT
    }
}
