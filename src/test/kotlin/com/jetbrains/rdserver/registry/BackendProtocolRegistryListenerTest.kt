/*
 * Checks that a boolean registry value sent from the controller through RemoteRegistryModel is
 * applied on the host, and that sending the value it already holds fires no change. It does this
 * by recording every change a registry listener sees.
 */
package com.jetbrains.rdserver.registry

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.jetbrains.codeWithMe.model.BooleanRegistryValueModel
import com.jetbrains.codeWithMe.model.RemoteRegistryModel
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendProtocolRegistryListenerTest {
  @Test
  fun `the client sets a boolean registry value, and a value it already has is not written again`() {
    val key = "rdserver.test.flag"
    val changes = mutableListOf<String>()
    val disposable = Disposer.newDisposable()
    Registry.get(key).addListener(object : RegistryValueListener {
      // The listener adds to changes while the test thread reads it, so every access holds the
      // list's lock.
      override fun afterValueChanged(value: RegistryValue) { synchronized(changes) { changes += value.asString() } }
    }, disposable)
    try {
      val send = { value: Boolean ->
        Controller.connection.act { protocol ->
          protocol.getOrCreateExtension(RemoteRegistryModel::class) { RemoteRegistryModel() }.setBooleanValue.fire(BooleanRegistryValueModel(key, value))
        }
      }
      send(true)
      // Waiting for true before sending it again means the repeated true reaches a value that is
      // already true.
      waitFor("the value") { Registry.`is`(key).takeIf { it } }
      send(true)
      send(false)
      // Exactly two changes, true then false, show that the repeated true wrote nothing.
      waitFor("the second change") { synchronized(changes) { changes.size.takeIf { it == 2 } } }
      assertEquals(listOf("true", "false"), synchronized(changes) { changes.toList() })
    }
    finally {
      // Disposing removes the listener from the registry value.
      Disposer.dispose(disposable)
    }
  }
}
