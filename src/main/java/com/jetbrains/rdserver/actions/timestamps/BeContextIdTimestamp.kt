/*
 * Wraps an integer context id and an optional BePoint as an action timestamp, keyed by the name of
 * BE_CONTEXT_ID_KEY. It reads them back as a Pair.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.ide.model.uiautomation.BeContextIdTimestampModel
import com.jetbrains.ide.model.uiautomation.BePoint
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey

import java.awt.Point

class BeContextIdTimestamp(contextId: Int, point: BePoint? = null): ActionTimestamp<BeContextIdTimestampModel>(NAME, BeContextIdTimestampModel(contextId, point)) {
    companion object {
        val NAME = ActionTimestampKey<BeContextIdTimestamp, BeContextIdTimestampModel>(BE_CONTEXT_ID_KEY.name)
    }

    /**
     * Converts the protocol point to a java.awt.Point on each read. BePoint(3, 4) gives contextId
     * to Point(3, 4), and a null point gives contextId to null.
     */
    override val data: Pair<Int, Point?>
        get() {
            val offsetPoint = model.point
            return model.contextId to (offsetPoint?.let { Point(offsetPoint.x, offsetPoint.y) } )
        }
}
