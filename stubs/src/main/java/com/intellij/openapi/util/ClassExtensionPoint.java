// Stand-in for the IDE platform: an extension naming the class it serves and the class that serves it.
package com.intellij.openapi.util;

import com.intellij.serviceContainer.PluginXml;

public class ClassExtensionPoint<T> {
  public String forClass;
  public String implementationClass;
  private T instance;

  /** The implementation, created on first request. */
  @SuppressWarnings("unchecked")
  public synchronized T getInstance() {
    if (instance == null) instance = (T)PluginXml.instantiate(implementationClass);
    return instance;
  }
}
