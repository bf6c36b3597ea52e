/*
 * Applies boolean registry values sent from the client to the local Registry: each setBooleanValue
 * event, received while the extension lifetime lasts, looks up its key and stores the new value.
 */
package com.jetbrains.rdserver.registry

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.BooleanRegistryValueModel
import com.jetbrains.codeWithMe.model.RemoteRegistryModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendProtocolRegistryListener : RootExtListener<RemoteRegistryModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RemoteRegistryModel) {
        model.setBooleanValue.advise(lifetime) {
            val value = Registry.get(it.key)
            // Writes only when the value differs, so an event repeating the current value changes
            // nothing.
            if (value.asBoolean() != it.value) {
                value.setValue(it.value)
            }
        }
    }
}
