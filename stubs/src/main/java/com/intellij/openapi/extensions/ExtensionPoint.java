// Stand-in for the IDE platform: an extension point and the listeners of its extensions.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import java.util.List;

public interface ExtensionPoint<T> {
  List<T> getExtensionList();

  /** A listener hears only of the extensions there when it is added. */
  void addExtensionPointListener(ExtensionPointListener<T> listener, boolean invokeForLoadedExtensions, Disposable parentDisposable);

  /** Adds an extension, as a plugin loaded later does, until the disposable is disposed. */
  void registerExtension(T extension, Disposable parentDisposable);
}
