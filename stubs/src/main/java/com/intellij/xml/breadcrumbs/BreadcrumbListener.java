// Stand-in for the IDE platform: hears that the breadcrumbs of an editor changed.
package com.intellij.xml.breadcrumbs;

import com.intellij.ui.components.breadcrumbs.Crumb;

public interface BreadcrumbListener {
  void breadcrumbsChanged(Iterable<? extends Crumb> crumbs);
}
