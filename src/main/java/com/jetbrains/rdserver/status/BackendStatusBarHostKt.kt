package com.jetbrains.rdserver.status

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import javax.swing.JComponent

/**
 * Shared logger for the status package, named after BackendStatusBarHost.
 */
internal val LOG: KLogger = KLoggers.logger(BackendStatusBarHost::class)

/** Tags the component that shows a status bar widget with the widget's id. */
internal fun setWidgetId(component: JComponent, widgetId: String) = component.putClientProperty(WIDGET_ID_KEY, widgetId)

private const val WIDGET_ID_KEY = "rdserver.statusBar.widgetId"
