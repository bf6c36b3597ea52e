/*
 * Connects an IDE execution console to rd signals in both directions, with each subscription
 * ending with the given lifetime. adviseOnTargetOutput forwards every text chunk the console
 * prints to an output signal, and adviseOnUserInput prints text arriving on an input signal into
 * the console. Forwarding first unwraps duplex and wrapper consoles to reach an observable one,
 * and drops text while the client's run access is disabled.
 */
package com.jetbrains.rdserver

import com.intellij.execution.console.ConsoleViewWrapperBase
import com.intellij.execution.console.DuplexConsoleView
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.ObservableConsoleView
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.codeWithMe.model.ConsoleViewContentTypeModel
import com.jetbrains.codeWithMe.model.OutputMessage
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rdserver.permissions.ClientPermissionManager

private val logger = Logger.getInstance("#com.jetbrains.rdserver.ConsoleViewUtils")

/**
 * Recurses through a duplex console's primary view and a wrapper's delegate until an
 * ObservableConsoleView is reached, returning null for any other console.
 */
private fun extractObservableConsoleView(consoleView: ExecutionConsole) : ObservableConsoleView? =
  when (consoleView) {
    is DuplexConsoleView<*, *> -> extractObservableConsoleView(consoleView.primaryConsoleView)
    is ConsoleViewWrapperBase -> extractObservableConsoleView(consoleView.delegate)
    is ObservableConsoleView -> consoleView
    else -> null
  }

fun adviseOnTargetOutput(lifetime: Lifetime,
                         session: ClientProjectSession,
                         consoleView: ExecutionConsole,
                         output: ISignal<OutputMessage>) {
  val observableConsole = extractObservableConsoleView(consoleView)
  // With no observable console found, an error is logged and no listener is added, so no output is
  // ever forwarded for this console.
  if (observableConsole == null) {
    logger.error("session.consoleView is not an ObservableConsoleView, console class is ${consoleView::class.java}")
    return
  }

  val permissionManager = ClientPermissionManager.getInstance(session)

  // The listener is registered against a disposable nested in the lifetime, so it is removed when
  // the lifetime ends.
  observableConsole.addChangeListener(object: ObservableConsoleView.ChangeListener {
    override fun textAdded(text: String, type: ConsoleViewContentType) {
      // Checked on each chunk, so a change in access level affects later output without
      // re-registering the listener.
      if (permissionManager.runAccess == RunAccessLevel.Disabled) return

      val attributesKey = type.attributesKey
      // The content type is sent as its attributes key's external name, or null when the type has
      // no attributes key.
      val contentTypeModel = ConsoleViewContentTypeModel(attributesKey?.externalName)
      output.fire(OutputMessage(text, contentTypeModel))
    }
  }, lifetime.createNestedDisposable())
}

fun adviseOnUserInput(lifetime: Lifetime,
                      consoleView: ExecutionConsole,
                      userInput: ISignal<String>) {
  userInput.advise(lifetime) {
    // A ConsoleViewImpl gets the newline typed through its editor's typed action after printing,
    // and it needs a non-null editor; any other console must be a ConsoleView and gets the newline
    // appended to the printed text instead.
    if (consoleView is ConsoleViewImpl) {
      consoleView.print(it, ConsoleViewContentType.USER_INPUT)
      TypedAction.getInstance().actionPerformed(consoleView.editor!!, '\n', DataContext.EMPTY_CONTEXT)
    }
    else {
      (consoleView as ConsoleView).print("$it\n", ConsoleViewContentType.USER_INPUT)
    }
  }
}
