/*
 * Rebuilds custom-data timestamps from a set model. Each entry's JSON is decoded with the
 * serializer registered under the same key name. The data-context path always returns the empty
 * set, so this provider only contributes when a model arrives.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.CustomDataTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import kotlinx.serialization.json.Json

internal class BackendCustomDataTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet = ActionTimestampSet.EMPTY

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    val model = setModel.models.filterIsInstance<CustomDataTimestampModel>().firstOrNull() ?: return ActionTimestampSet.EMPTY
    // Serializers are indexed by their key's name; if two share a name, associateBy keeps the last
    // one.
    val serializers = CustomDataContextSerializer.EP_NAME.extensionList.associateBy { it.key.name }

    // entries without a registered serializer are skipped
    val data = model.data.mapNotNull { customData ->
      val key = customData.key
      val serializationStrategy = serializers[key]?.serializer ?: return@mapNotNull null
      // A payload that doesn't match the serializer makes decodeFromString throw, which aborts the
      // whole set instead of skipping that entry.
      val value = Json.decodeFromString(serializationStrategy, customData.serializedData)
      CustomDataTimestamp(model, key, value)
    }.toTypedArray<ActionTimestamp<*>>()

    return ActionTimestampSet(*data)
  }
}
