// Stand-in for the IDE platform: delivers published events to the subscribers of a topic.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import kotlinx.coroutines.CoroutineScope;

public interface MessageBus extends Disposable {
  <L> L syncPublisher(Topic<L> topic);

  MessageBusConnection connect();

  MessageBusConnection connect(Disposable parentDisposable);

  MessageBusConnection connect(CoroutineScope coroutineScope);

  boolean isDisposed();
}
