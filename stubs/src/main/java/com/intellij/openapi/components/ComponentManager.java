// Stand-in for the IDE platform: a container of services with a message bus (the application, a project, a client session).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(Class<T> serviceClass);

  <T> T getServiceIfCreated(Class<T> serviceClass);

  MessageBus getMessageBus();

  boolean isDisposed();

  /** A class of the plugin; every class here comes from the one class loader. */
  @SuppressWarnings("unchecked")
  default <T> Class<T> loadClass(String className, com.intellij.openapi.extensions.PluginDescriptor pluginDescriptor) throws ClassNotFoundException {
    return (Class<T>)Class.forName(className, true, ComponentManager.class.getClassLoader());
  }
}
