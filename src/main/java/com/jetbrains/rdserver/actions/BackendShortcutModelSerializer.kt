/*
 * Gives RPC a one-way converter for Shortcut: a shortcut is turned into a ShortcutModel and
 * wrapped in a SerializedValue, while decoding always yields null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.ide.model.ShortcutModel
import fleet.openmap.FleetToRdMigration
import fleet.openmap.SerializedValue

/**
 * A shortcut whose toProtocol returns null serializes to null.
 */
@OptIn(FleetToRdMigration::class)
internal class BackendShortcutModelSerializer : CustomTypeRpcSerializer<Shortcut>(Shortcut::class) {

  // Shortcut -> SerializedValue
  override fun serialize(value: Shortcut): SerializedValue? = value.toProtocol()?.let { SerializedValue.fromDeserializedValue<ShortcutModel>(it, ShortcutModelSerializer) }

  // Deserialization of shortcuts is not supported
  override fun deserialize(serializedValue: SerializedValue): Shortcut? = null
}
