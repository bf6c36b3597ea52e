/*
 * Helpers for the host side of direct transfer, where the Lux host service serves a Swing
 * component to a controller session. createDirectTransferComponent registers the component with
 * the service and copies later changes to its preferred, minimum and maximum sizes onto the
 * adapter. It then builds the view returned to the caller, with all of this tied to a lifetime
 * that edtSafe ends on the EDT. The other functions check direct-transfer state, convert remote
 * graphics models into Lux device and configuration objects, and build diagnostic text about a
 * component's parents and creation stack.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.idea.AppMode
import com.intellij.internal.inspector.UiInspectorUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.impl.DslComponentPropertyInternal
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.EDT
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.codeWithMe.model.RemoteGraphicsDeviceModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsDevice
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Window
import java.beans.PropertyChangeListener
import java.lang.invoke.MethodHandles
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.jetbrains.annotations.Nls

/**
 * Only a controller session qualifies; the extension function and property below delegate here,
 * using distinct JVM names for Java callers.
 */
fun isDirectTransferAvailable(session: ClientAppSession): Boolean = session.isController
@JvmName("isDirectTransferAvailableOf") fun ClientAppSession.isDirectTransferAvailable(): Boolean = isDirectTransferAvailable(this)
val ClientAppSession.isDirectTransferAvailable: Boolean @JvmName("directTransferAvailable") get() = isDirectTransferAvailable(this)

/**
 * A component with no window, or in a window the host service has no adapter for, gives false;
 * otherwise the adapter's bound flag decides.
 */
fun Component.isUnderDirectTransfer(): Boolean {
  val window = SwingUtilities.windowForComponent(this) ?: return false
  val luxAdapter : LuxComponentAdapter = LuxHostService.getInstance().getAdapterByWindow(window) ?: return false
  return luxAdapter.isBound
}
@JvmName("isUnderDirectTransferOf") fun isUnderDirectTransfer(component: Component): Boolean = component.isUnderDirectTransfer()
val Component.isUnderDirectTransfer: Boolean @JvmName("underDirectTransfer") get() = isUnderDirectTransfer()

fun createDirectTransferComponent(
  lifetime: Lifetime,
  session: ClientAppSession?,
  component: Component,
  dataContextComponent: Component? = null,
  explicitOwner: Window? = null,
  trackVisibility: Boolean = false,
  useDialogHost: Boolean = true,
  layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
  focusableOnFrontend: Boolean = true,
  preRenderInfo: RenderingContext? = null
): BeControl {
  // These are plain assert calls, so they are checked only when JVM assertions are enabled; a null
  // session passes the second one.
  assert(AppMode.isRemoteDevHost()) { "No direct transfer available" }
  assert(session == null || isDirectTransferAvailable(session)) { "No direct transfer available for session" }

  // edtSafe asserts the EDT, so this function must be called there; the derived lifetime owns the
  // adapter, the size listener and the view.
  val edtLifetime = lifetime.edtSafe()
  val luxService = LuxHostService.getInstance()
  val luxAdapter = luxService.luxifyComponent(edtLifetime, component, dataContextComponent, explicitOwner, trackVisibility, useDialogHost, layoutSource, focusableOnFrontend, preRenderInfo)

  // A null new value is skipped, as is any property other than the three size properties; the
  // casts expect Dimension values.
  val listener = PropertyChangeListener { event ->
    if (event.newValue == null)
      return@PropertyChangeListener
    when (event.propertyName) {
      "preferredSize" -> {
        luxAdapter.setPreferredSize(event.newValue as Dimension)
      }
      "minimumSize" -> {
        luxAdapter.setMinimumSize(event.newValue as Dimension)
      }
      "maximumSize" -> {
        luxAdapter.setMaximumSize(event.newValue as Dimension)
      }
    }
  }
  component.addPropertyChangeListener(listener)
  // Detaching on termination stops the component from keeping the adapter reachable through the
  // listener after the transfer ends.
  edtLifetime.onTermination {
    component.removePropertyChangeListener(listener)
  }

  return BeneluxViewProvider.createView(edtLifetime, session, component, luxAdapter)
}
/**
 * Shorthand that leaves every other option at its default.
 */
fun Lifetime.createDirectTransferComponent(session: ClientAppSession?, component: Component, dataContextComponent: Component? = null): BeControl =
  createDirectTransferComponent(this, session, component, dataContextComponent)

// Returns a lifetime that is always terminated on EDT, even if the source lifetime ends elsewhere
private fun Lifetime.edtSafe(): Lifetime {
  // The throwable captures where the lifetime was made, so an off-EDT termination can report it as
  // the cause.
  ThreadingAssertions.assertEventDispatchThread()
  val creationTrace = Throwable("Direct transfer creation trace")
  val definition = LifetimeDefinition()
  // On the EDT the derived lifetime ends at once; from any other thread an error is logged and
  // termination is posted to the EDT, so it completes later rather than during the source's
  // termination.
  this.onTermination {
    if (EDT.isCurrentThreadEdt()) {
      definition.terminate()
    }
    else {
      // The lookup supplies the file's generated class for the logger, since this top-level
      // function has no class to name.
      Logger.getInstance(MethodHandles.lookup().lookupClass()).error(Throwable("Direct transfer lifetime should be terminated on EDT", creationTrace))
      SwingUtilities.invokeLater { definition.terminate() }
    }
  }
  return definition
}

/**
 * The id string, configurations and default index pass through unchanged, while the next function
 * converts bounds and both transforms with fromLx.
 */
fun RemoteGraphicsDeviceModel.fromModel() = LuxGraphicsDevice(
  idString,
  configurations,
  defaultConfigurationIndex
)

fun RemoteGraphicsConfigurationModel.fromModel() = LuxGraphicsConfiguration(
  deviceId,
  bounds.fromLx(),
  defaultTransform.fromLx(),
  normalizingTransform.fromLx(),
)

/**
 * Lists simple class names along the parent chain given by UIUtil.uiParents, for diagnostic
 * output.
 */
fun Container?.collectHierarchy(): List<String> = UIUtil.uiParents(this, true).map { it.javaClass.simpleName }.toList()

/**
 * The stack recorded by the UI DSL takes precedence over the inspector's. A null receiver gives an
 * empty string, and if neither property holds a Throwable, a fixed hint about enabling the
 * inspector trace is returned.
 */
fun JComponent?.getCreationStack(): @Nls String {
  if (this == null) return ""
  val dslProp = getClientProperty(DslComponentPropertyInternal.CREATION_STACKTRACE)
  val defaultProp = ClientProperty.get(this, UiInspectorUtil.ADDED_AT_STACKTRACE)
  val stackText = (dslProp ?: defaultProp) as? Throwable
  return stackText?.let { ExceptionUtil.getThrowableText(it) }
         ?: ("No stacktrace available" + System.lineSeparator() +
             "To get creation stacktrace, enable \"UI inspector hierarchy trace (On host)\" using relevant action")
}
