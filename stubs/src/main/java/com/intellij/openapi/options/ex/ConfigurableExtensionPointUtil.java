// Stand-in for the IDE platform: the settings pages that plugin.xml declares, for the application and (optionally) a project.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.PluginXml;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

public final class ConfigurableExtensionPointUtil {
  private ConfigurableExtensionPointUtil() { }

  public static List<Configurable> getConfigurables(Project project, boolean withIdeSettings) {
    List<Configurable> result = new ArrayList<>();
    if (withIdeSettings || project == null) addPages(result, "com.intellij.applicationConfigurable", null);
    if (project != null) addPages(result, "com.intellij.projectConfigurable", project);
    return result;
  }

  /**
   * Makes one flat wrapper per element in declaration order, even for a provider that declines;
   * the platform also nests child pages and drops declined ones.
   */
  private static void addPages(List<Configurable> result, String epName, Project project) {
    for (Element e : PluginXml.getInstance().getExtensionElements(epName)) {
      ConfigurableEP ep = new ConfigurableEP();
      ep.id = attr(e, "id");
      ep.displayName = attr(e, "displayName");
      ep.groupId = attr(e, "groupId");
      ep.parentId = attr(e, "parentId");
      ep.instance = attr(e, "instance");
      ep.provider = attr(e, "provider");
      result.add(new ConfigurableWrapper(ep, project));
    }
  }

  private static String attr(Element e, String name) { return e.hasAttribute(name) ? e.getAttribute(name) : null; }
}
