package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.portsWatcher.ListeningPort
import com.intellij.execution.portsWatcher.ListeningPortImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime

class PortForwardingStdoutPortListener(val lifetime: Lifetime, val onPortReady: (ListeningPort) -> Unit) :
  ProcessListener {
  companion object {
    private val logger = Logger.getInstance(PortForwardingStdoutPortListener::class.java)
  }

  private val listeningLocalPortRegex = Regex("(https?|tcp|wss?)://(localhost|127.0.0.1|0.0.0.0):([0-9]{4,5})")
  private val lightListeningLocalPortRegex = Regex("(localhost|127.0.0.1|0.0.0.0):([0-9]{4,5})")

  override fun startNotified(event: ProcessEvent) {}

  override fun processTerminated(event: ProcessEvent) {}

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    val matches = listeningLocalPortRegex.findAll(event.text).toList()
    if (matches.isEmpty()) {
      return
    }
    val result = matches.mapNotNull {
      try {
        ListeningPortImpl(it.groupValues[3].toInt(), null)
      }
      catch (e: NumberFormatException) {
        logger.warn("Failed to parse port from text: \"${it.groupValues[0]}\"")
        null
      }
    }

    // Callbacks run after this method returns, one per match in the order found in the chunk.
    application.invokeLater {
      result.forEach {
        onPortReady(it)
      }
    }
  }
}
