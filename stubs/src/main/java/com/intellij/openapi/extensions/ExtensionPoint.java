// Stand-in for the IDE platform: an extension point and the listeners of its extensions.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import java.util.List;

public interface ExtensionPoint<T> {
  List<T> getExtensionList();

  /** Extensions are loaded at start here and never added later, so a listener hears only of those already loaded. */
  void addExtensionPointListener(ExtensionPointListener<T> listener, boolean invokeForLoadedExtensions, Disposable parentDisposable);
}
