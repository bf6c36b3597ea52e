/*
 * Fallback converter for components that no specific converter handles. It logs a warning with a
 * stack trace and returns an icon control whose help tooltip names the component's class and links
 * to an issue form. createErrorModel and errorControl are public so other converters can build the
 * same kind of placeholder with their own icon and message.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.withHelpTooltip
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import java.awt.Component
import javax.swing.Icon

class ComponentConverter : RdConverter<Component> {
  override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The fresh Throwable records the call stack that reached this fallback.
    LOG.warn("Converting unknown control: $component", Throwable())
    return createErrorModel(component, lifetime, AllIcons.Toolbar.Unknown) {
      SplitBackendBundle.message("converters.convert.failed", it)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ComponentConverter::class.java)

    fun createErrorModel(component: Component, lifetime: Lifetime, icon: Icon, message: (String) -> String): BeControl {
      val cls = component.javaClass
      // Anonymous classes have an empty simple name, so their superclass's name is used; an
      // anonymous JPanel subclass is reported as "JPanel".
      val className = if (cls.isAnonymousClass) cls.superclass.simpleName else cls.simpleName
      return errorControl(icon, message(className!!), lifetime)
    }

    /**
     * The help tooltip shows the message, with an issue link below it that is bound to the given
     * lifetime.
     */
    fun errorControl(icon: Icon, message: String, lifetime: Lifetime): BeControl = BeIcon().apply {
      this.icon.set(icon.toModel()!!)
    }.withHelpTooltip(
      message,
      details = link(
        SplitBackendBundle.message("converters.fileYoutrackIssue"),
        lifetime,
        "https://youtrack.jetbrains.com/newissue?project=CWM&amp;clearDraft=true",
      )
    )
  }
}
