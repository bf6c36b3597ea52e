/*
 * Opens the demo window through ShowDemoLuxWindowAction whenever a remote client app session is
 * initialized, if enabled.
 */
package com.jetbrains.rdserver.lux.demo

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.demo.ShowDemoLuxWindowAction
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

private class ShowLuxDemoWindowSessionListener : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // The property defaults to false, and any value other than a case-insensitive "true" leaves
    // the window closed.
    if (System.getProperty("lux.show.test.window", "false").toBoolean()) {
      ShowDemoLuxWindowAction.showWindow()
    }
  }
}
