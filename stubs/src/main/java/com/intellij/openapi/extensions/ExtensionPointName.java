// Stand-in for the IDE platform: names an extension point; its extensions come from plugin.xml.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.serviceContainer.PluginXml;
import java.lang.reflect.Array;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import kotlin.sequences.Sequence;
import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.CollectionsKt;
import org.w3c.dom.Element;

public class ExtensionPointName<T> {
  private final String name;
  private final Class<?> extensionClass;

  public ExtensionPointName(String name) { this(name, null); }

  /** For the host's own points, whose extension type is not declared in plugin.xml. */
  public ExtensionPointName(String name, Class<?> extensionClass) {
    this.name = name;
    this.extensionClass = extensionClass;
  }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  public String getName() { return name; }

  public List<T> getExtensionList() { return PluginXml.getInstance().getExtensions(name); }

  @SuppressWarnings("unchecked")
  public T[] getExtensions() {
    List<T> list = getExtensionList();
    return list.toArray((T[])Array.newInstance(elementClass(), list.size()));
  }

  private Class<?> elementClass() {
    if (extensionClass != null) return extensionClass;
    Element declaration = PluginXml.getInstance().extensionPoints.get(name);
    if (declaration != null) {
      String cls = declaration.hasAttribute("interface") ? declaration.getAttribute("interface") : declaration.getAttribute("beanClass");
      if (!cls.isEmpty()) return PluginXml.loadClass(cls);
    }
    // Where plugin.xml declares neither an interface nor a beanClass, the result is an Object[],
    // so a cast to a narrower array type fails. The platform's array has the extension type.
    return Object.class;
  }

  public ExtensionPoint<T> getPoint() {
    return new ExtensionPoint<T>() {
      @Override
      public List<T> getExtensionList() { return ExtensionPointName.this.getExtensionList(); }

      @Override
      public void addExtensionPointListener(ExtensionPointListener<T> listener, boolean invokeForLoadedExtensions, Disposable parentDisposable) {
        if (invokeForLoadedExtensions) {
          for (T extension : getExtensionList()) listener.extensionAdded(extension, PluginXml.getInstance().descriptor());
        }
      }

      @Override
      public void registerExtension(T extension, Disposable parentDisposable) { PluginXml.getInstance().registerExtension(name, extension, parentDisposable); }
    };
  }

  /** The listener is never called: extensions added later are not announced here. */
  public void addExtensionPointListener(CoroutineScope coroutineScope, ExtensionPointListener<T> listener) { }

  public boolean hasAnyExtensions() { return !getExtensionList().isEmpty(); }

  public Sequence<T> lazySequence() { return CollectionsKt.asSequence(getExtensionList()); }

  /**
   * Only RuntimeExceptions are caught and logged, so Errors propagate. Cancellation exceptions are
   * logged like any other, rather than rethrown as the platform does.
   */
  public T findFirstSafe(Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      try {
        if (predicate.test(extension)) return extension;
      }
      catch (RuntimeException e) {
        Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
    return null;
  }

  public <R> R computeSafeIfAny(Function<? super T, ? extends R> processor) {
    for (T extension : getExtensionList()) {
      try {
        R result = processor.apply(extension);
        if (result != null) return result;
      }
      catch (RuntimeException e) {
        Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
    return null;
  }

  public void forEachExtensionSafe(Consumer<? super T> consumer) {
    for (T extension : getExtensionList()) {
      try {
        consumer.accept(extension);
      }
      catch (RuntimeException e) {
        Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
  }

  @Override
  public String toString() { return name; }
}
