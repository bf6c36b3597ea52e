// Stand-in for the IDE platform: the icon and stripe title of a tool window declared in plugin.xml.
package com.intellij.toolWindow

import com.intellij.icons.AllIcons
import com.intellij.icons.NamedIcon
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.function.Supplier
import javax.swing.Icon

/** The icon the bean names: an AllIcons field ("AllIcons.Group.Name") or an icon path; null when it names none. */
fun findIconFromBean(bean: ToolWindowEP, factory: ToolWindowFactory, pluginDescriptor: PluginDescriptor?): Icon? {
  // The factory and plugin descriptor are ignored; the platform loads the icon with the plugin's
  // class loader.
  val path = bean.icon ?: return null
  if (path.startsWith("AllIcons.")) {
    var holder: Any = AllIcons
    for (name in path.removePrefix("AllIcons.").split('.')) {
      holder = runCatching { holder.javaClass.getField(name).get(holder) }.getOrNull()
               ?: runCatching { Class.forName(holder.javaClass.name + "$" + name).getField("INSTANCE").get(null) }.getOrNull()
               ?: return null
    }
    return holder as? Icon
  }
  return NamedIcon(path)
}

/** The localized stripe title of the tool window (key "toolwindow.stripe.<id>" of the UI bundle), or null when there is none. */
fun getStripeTitleSupplier(id: String, project: Project, pluginDescriptor: PluginDescriptor?): Supplier<String>? {
  val key = "toolwindow.stripe." + id.replace(' ', '_')
  val title = try {
    ResourceBundle.getBundle("messages.UIBundle").getString(key)
  }
  catch (_: MissingResourceException) {
    return null
  }
  return Supplier { title }
}
