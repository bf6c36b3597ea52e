// Stand-in for the IDE platform: the running IDE application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, ModalityState state);

  /** Runs later on the EDT, unless [expired] is true by then. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  default void invokeLater(Runnable runnable, com.intellij.openapi.util.Condition expired) {
    invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  void invokeAndWait(Runnable runnable);

  boolean isDispatchThread();

  void assertIsDispatchThread();

  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  void runWriteAction(Runnable action);

  <T> T runWriteAction(Computable<T> computation);

  Future<?> executeOnPooledThread(Runnable action);

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isInternal();

  boolean isEAP();

  void exit(boolean force, boolean exitConfirmed, boolean restart);

  /** Listens until [parent] is disposed. */
  void addApplicationListener(ApplicationListener listener, com.intellij.openapi.Disposable parent);
}
