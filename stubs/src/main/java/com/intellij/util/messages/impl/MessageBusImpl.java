// Stand-in for the IDE platform: a message bus with child buses and listeners declared in plugin.xml.
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public class MessageBusImpl implements MessageBus {
  private final MessageBusImpl parent;
  private final List<MessageBusImpl> children = new CopyOnWriteArrayList<>();
  private final List<Connection> connections = new CopyOnWriteArrayList<>();
  /** Creates the listeners declared for a topic's listener class name, once. */
  private final Function<String, List<Object>> declaredListeners;
  private final Map<String, List<Object>> createdDeclared = new HashMap<>();
  private final Map<Topic<?>, Object> publishers = new HashMap<>();
  private volatile boolean disposed;

  public MessageBusImpl(MessageBusImpl parent, Function<String, List<Object>> declaredListeners) {
    this.parent = parent;
    this.declaredListeners = declaredListeners;
    if (parent != null) parent.children.add(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <L> L syncPublisher(Topic<L> topic) {
    return (L)publishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
      topic.getListenerClass().getClassLoader(), new Class[]{topic.getListenerClass()}, (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        for (Object handler : handlers(topic)) {
          try {
            method.setAccessible(true);
            method.invoke(handler, args);
          }
          catch (InvocationTargetException e) {
            // A handler's exception stops delivery to the remaining handlers here, whereas the
            // platform bus still notifies them before rethrowing.
            throw e.getCause();
          }
        }
        return null;
      }));
  }

  private List<Object> handlers(Topic<?> topic) {
    List<Object> result = new ArrayList<>();
    collect(topic, result);
    // For TO_CHILDREN this stub searches only direct child buses, and TO_DIRECT_CHILDREN reaches
    // none. In the platform, the first reaches every descendant bus and the second reaches the
    // direct children.
    if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN) {
      for (MessageBusImpl child : children) child.collect(topic, result);
    }
    else if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_PARENT) {
      for (MessageBusImpl bus = parent; bus != null; bus = bus.parent) bus.collect(topic, result);
    }
    return result;
  }

  private void collect(Topic<?> topic, List<Object> result) {
    if (disposed) return;
    List<Object> declared;
    synchronized (createdDeclared) {
      declared = createdDeclared.computeIfAbsent(topic.getListenerClass().getName(), declaredListeners);
    }
    result.addAll(declared);
    for (Connection c : connections) {
      for (Object[] sub : c.subscriptions) if (sub[0] == topic) result.add(sub[1]);
    }
  }

  @Override
  public MessageBusConnection connect() { return new Connection(); }

  @Override
  public MessageBusConnection connect(Disposable parentDisposable) {
    Connection c = new Connection();
    Disposer.register(parentDisposable, c);
    return c;
  }

  @Override
  public MessageBusConnection connect(CoroutineScope coroutineScope) {
    Connection c = new Connection();
    Job job = (Job)coroutineScope.getCoroutineContext().get(Job.Key);
    if (job != null) job.invokeOnCompletion(e -> { c.disconnect(); return kotlin.Unit.INSTANCE; });
    return c;
  }

  @Override
  public boolean isDisposed() { return disposed; }

  @Override
  public void dispose() {
    disposed = true;
    connections.clear();
    if (parent != null) parent.children.remove(this);
  }

  private final class Connection implements MessageBusConnection {
    final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();

    Connection() { connections.add(this); }

    @Override
    public <L> void subscribe(Topic<L> topic, L handler) { subscriptions.add(new Object[]{topic, handler}); }

    @Override
    public void disconnect() {
      subscriptions.clear();
      connections.remove(this);
    }

    @Override
    public void dispose() { disconnect(); }
  }
}
