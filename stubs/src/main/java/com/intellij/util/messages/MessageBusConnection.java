// Stand-in for the IDE platform: a disposable subscription handle on a message bus.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends SimpleMessageBusConnection, Disposable { }
