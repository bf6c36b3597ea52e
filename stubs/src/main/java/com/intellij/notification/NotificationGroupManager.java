// Stand-in for the IDE platform: the notification groups declared in plugin.xml (<notificationGroup id=... displayType=...>).
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.serviceContainer.PluginXml;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

@Service
public final class NotificationGroupManager {
  private final Map<String, NotificationGroup> groups = new LinkedHashMap<>();

  /**
   * Groups are read once, at construction; the platform's also adds and removes groups as plugins
   * load and unload.
   */
  public NotificationGroupManager() {
    for (Element e : PluginXml.getInstance().getExtensionElements("com.intellij.notificationGroup")) {
      String id = e.getAttribute("id");
      String displayType = e.getAttribute("displayType");
      groups.put(id, new NotificationGroup(id, displayType.isEmpty() ? NotificationDisplayType.BALLOON : NotificationDisplayType.valueOf(displayType),
                                           !"false".equals(e.getAttribute("isLogByDefault")),
                                           e.hasAttribute("toolWindowId") ? e.getAttribute("toolWindowId") : null,
                                           "true".equals(e.getAttribute("hideFromSettings")), e.hasAttribute("title") ? e.getAttribute("title") : id));
    }
  }

  public static NotificationGroupManager getInstance() { return ApplicationManager.getApplication().getService(NotificationGroupManager.class); }

  public synchronized NotificationGroup getNotificationGroup(String groupId) { return groups.get(groupId); }

  public synchronized Collection<NotificationGroup> getRegisteredNotificationGroups() { return List.copyOf(groups.values()); }
}
