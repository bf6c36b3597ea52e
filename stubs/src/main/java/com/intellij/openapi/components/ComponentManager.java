// Stand-in for the IDE platform: a container of services with a message bus (the application, a project, a client session).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.client.ClientKind;
import com.intellij.openapi.client.ClientSessionsManager;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import java.util.List;
import java.util.Objects;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(Class<T> serviceClass);

  <T> T getServiceIfCreated(Class<T> serviceClass);

  /** The per-client service of each client session of this container that [kind] matches, where the session has one. */
  default <T> List<T> getServices(Class<T> serviceClass, ClientKind kind) {
    ClientSessionsManager sessions = getService(ClientSessionsManager.class);
    if (sessions == null) return List.of();
    return sessions.getSessions(kind).stream().map(s -> s.getService(serviceClass)).filter(Objects::nonNull).toList();
  }

  MessageBus getMessageBus();

  boolean isDisposed();

  /** A condition that turns true once this container is disposed. */
  default com.intellij.openapi.util.Condition<?> getDisposed() { return ignored -> isDisposed(); }

  /** A class of the plugin; every class here comes from the one class loader. */
  @SuppressWarnings("unchecked")
  default <T> Class<T> loadClass(String className, com.intellij.openapi.extensions.PluginDescriptor pluginDescriptor) throws ClassNotFoundException {
    return (Class<T>)Class.forName(className, true, ComponentManager.class.getClassLoader());
  }
}
