/*
 * Turns a UI control id into a component timestamp set, read either from the data context or from
 * the first control model in a set model. When neither source provides it, the empty set is
 * returned.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.platform.codeWithMe.actions.RdPlatformDataKeys
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class BackendComponentTimestampProvider : BackendActionTimestampProvider {
    override fun createSet(dataContext: DataContext): ActionTimestampSet {
        val controlId = RdPlatformDataKeys.CONTROL_ID.getData(dataContext) ?: return ActionTimestampSet.EMPTY
        return ActionTimestampSet(ComponentIdTimestamp(controlId))
    }

    override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
        // Later control models in the set are ignored, so at most one component timestamp is
        // produced.
        val model = setModel.models.filterIsInstance<ControlTimestampModel>().firstOrNull()
        return model?.let { ActionTimestampSet(ComponentIdTimestamp(it.controlId)) } ?: ActionTimestampSet.EMPTY
    }
}
