// Stand-in for the IDE platform: what the plugin registers in META-INF/plugin.xml, read as the IDE reads it.
package com.intellij.serviceContainer;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginXml {
  public static final class ServiceDescriptor {
    public final String level;
    public final String serviceInterface;
    public final String implementation;
    public final String client;
    public final boolean preload;

    ServiceDescriptor(String level, String serviceInterface, String implementation, String client, boolean preload) {
      this.level = level;
      this.serviceInterface = serviceInterface;
      this.implementation = implementation;
      this.client = client;
      this.preload = preload;
    }
  }

  public static final class ListenerDescriptor {
    public final String className;
    public final String topic;

    ListenerDescriptor(String className, String topic) {
      this.className = className;
      this.topic = topic;
    }
  }

  private static volatile PluginXml instance;

  public final List<ServiceDescriptor> services = new ArrayList<>();
  public final Map<String, Element> extensionPoints = new LinkedHashMap<>();
  public final Map<String, List<Element>> extensions = new LinkedHashMap<>();
  public final List<ListenerDescriptor> applicationListeners = new ArrayList<>();
  public final List<ListenerDescriptor> projectListeners = new ArrayList<>();
  public final List<Element> actions = new ArrayList<>();
  /**
   * With no id tag the id stays empty here; the IDE then uses the plugin's name as its id.
   */
  private String id = "";
  private String name = "";
  private final Map<String, List<Object>> extensionInstances = new HashMap<>();

  public static PluginXml getInstance() {
    if (instance == null) {
      synchronized (PluginXml.class) {
        if (instance == null) instance = load();
      }
    }
    return instance;
  }

  /** The plugin's descriptor, then the host's own (META-INF/platform.xml), whose services the plugin may override. */
  private static PluginXml load() {
    PluginXml result = new PluginXml();
    for (String resource : new String[]{"META-INF/plugin.xml", "META-INF/platform.xml"}) {
      try (InputStream in = PluginXml.class.getClassLoader().getResourceAsStream(resource)) {
        // xi:include elements are not expanded, because the parser is built without XInclude
        // support, while the IDE follows them.
        if (in != null) result.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
      }
      catch (Exception e) {
        throw new IllegalStateException("Cannot read " + resource, e);
      }
    }
    return result;
  }

  private static List<Element> childElements(Element parent) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) result.add((Element)n);
    }
    return result;
  }

  private static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private void read(Element root) {
    for (Element section : childElements(root)) {
      switch (section.getTagName()) {
        case "extensionPoints":
          for (Element ep : childElements(section)) {
            String name = attr(ep, "qualifiedName");
            // A bare name is always prefixed with com.intellij here; the IDE prefixes it with the
            // id of the plugin that declares it.
            if (name == null) name = "com.intellij." + attr(ep, "name");
            extensionPoints.put(name, ep);
          }
          break;
        case "extensions": {
          String ns = attr(section, "defaultExtensionNs");
          for (Element ext : childElements(section)) {
            String tag = ext.getTagName();
            String epName = ns == null ? tag : ns + "." + tag;
            if (tag.equals("applicationService") || tag.equals("projectService")) {
              String impl = attr(ext, "serviceImplementation");
              String iface = attr(ext, "serviceInterface");
              services.add(new ServiceDescriptor(tag.equals("applicationService") ? "app" : "project",
                                                 iface == null ? impl : iface, impl, attr(ext, "client"),
                                                 "true".equals(attr(ext, "preload"))));
            }
            else {
              extensions.computeIfAbsent(epName, k -> new ArrayList<>()).add(ext);
            }
          }
          break;
        }
        case "applicationListeners":
        case "projectListeners":
          for (Element l : childElements(section)) {
            ListenerDescriptor d = new ListenerDescriptor(attr(l, "class"), attr(l, "topic"));
            (section.getTagName().equals("applicationListeners") ? applicationListeners : projectListeners).add(d);
          }
          break;
        case "actions":
          actions.addAll(childElements(section));
          break;
        case "id":
          id = section.getTextContent().trim();
          break;
        case "name":
          name = section.getTextContent().trim();
          break;
        // Other sections, such as depends with its optional config files, are skipped here; the
        // IDE loads those as well.
        default:
          break;
      }
    }
  }

  /** The plugin itself, as described by its id and name. */
  public com.intellij.openapi.extensions.PluginDescriptor descriptor() {
    return new com.intellij.openapi.extensions.PluginDescriptor() {
      @Override
      public com.intellij.openapi.extensions.PluginId getPluginId() { return com.intellij.openapi.extensions.PluginId.getId(id); }

      @Override
      public String getName() { return name; }
    };
  }

  /** The registration of a service by its interface, else one whose implementation is the class. */
  public ServiceDescriptor findService(String level, String serviceClass) {
    for (ServiceDescriptor d : services) {
      if (d.level.equals(level) && d.serviceInterface.equals(serviceClass)) return d;
    }
    for (ServiceDescriptor d : services) {
      if (d.level.equals(level) && d.implementation.equals(serviceClass)) return d;
    }
    return null;
  }

  public List<Element> getExtensionElements(String epName) { return extensions.getOrDefault(epName, List.of()); }

  /** The extensions of a point, created on first request: beans for bean points, else the class named by the element. */
  @SuppressWarnings("unchecked")
  public synchronized <T> List<T> getExtensions(String epName) {
    return (List<T>)extensionInstances.computeIfAbsent(epName, name -> createExtensions(name));
  }

  /** Adds an extension after the ones of plugin.xml, until the disposable is disposed. */
  public synchronized void registerExtension(String epName, Object extension, com.intellij.openapi.Disposable parentDisposable) {
    List<Object> with = new ArrayList<>(getExtensions(epName));
    with.add(extension);
    extensionInstances.put(epName, Collections.unmodifiableList(with));
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> {
      synchronized (this) {
        List<Object> without = new ArrayList<>(extensionInstances.get(epName));
        without.remove(extension);
        extensionInstances.put(epName, Collections.unmodifiableList(without));
      }
    });
  }

  /** New instances of a point's extensions, each class made with the constructor that takes the given values (a project, ...). */
  @SuppressWarnings("unchecked")
  public <T> List<T> createExtensions(String epName, Object... injectables) {
    List<Object> result = new ArrayList<>();
    Element declaration = extensionPoints.get(epName);
    String beanClass = declaration == null ? null : attr(declaration, "beanClass");
    for (Element e : getExtensionElements(epName)) {
      try {
        result.add(beanClass != null ? createBean(beanClass, e) : instantiate(implementationClassName(e), injectables));
      }
      catch (IllegalStateException ex) {
        if (!(ex.getCause() instanceof com.intellij.openapi.extensions.ExtensionNotApplicableException)) throw ex;
      }
    }
    return (List<T>)Collections.unmodifiableList(result);
  }

  public static String implementationClassName(Element e) {
    for (String a : new String[]{"implementation", "implementationClass", "instance", "listener", "serviceImplementation", "class"}) {
      if (e.hasAttribute(a)) return e.getAttribute(a);
    }
    throw new IllegalArgumentException("No class is named by extension " + e.getTagName());
  }

  private static Object createBean(String beanClass, Element e) {
    Object bean = instantiate(beanClass);
    for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        String name = f.getName();
        if (!e.hasAttribute(name)) continue;
        String value = e.getAttribute(name);
        try {
          f.setAccessible(true);
          Class<?> t = f.getType();
          f.set(bean, t == boolean.class || t == Boolean.class ? (Object)Boolean.valueOf(value)
                      : t == int.class || t == Integer.class ? (Object)Integer.valueOf(value) : value);
        }
        catch (IllegalAccessException ex) {
          throw new IllegalStateException(ex);
        }
      }
    }
    return bean;
  }

  public static Class<?> loadClass(String name) {
    try {
      return Class.forName(name, true, PluginXml.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot load " + name, e);
    }
  }

  /** Creates a class with the constructor whose parameters can all be taken from the given values; a Kotlin object gives its instance. */
  public static Object instantiate(String className, Object... injectables) {
    Class<?> cls = loadClass(className);
    try {
      Field objectInstance = cls.getDeclaredField("INSTANCE");
      if (java.lang.reflect.Modifier.isStatic(objectInstance.getModifiers()) && objectInstance.getType() == cls) {
        return objectInstance.get(null);
      }
    }
    catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
    Constructor<?> best = null;
    Object[] bestArgs = null;
    for (Constructor<?> c : cls.getDeclaredConstructors()) {
      Class<?>[] types = c.getParameterTypes();
      Object[] args = new Object[types.length];
      boolean ok = true;
      for (int i = 0; i < types.length && ok; i++) {
        ok = false;
        for (Object v : injectables) {
          if (types[i].isInstance(v)) {
            args[i] = v;
            ok = true;
            break;
          }
        }
      }
      // Unlike the IDE, which allows only a fixed set of extension constructor parameter lists,
      // any constructor whose parameters all match given values may win here, the longest first:
      // with a project given, (Project) beats (); an equal-length later one does not replace an
      // earlier.
      if (ok && (best == null || types.length > bestArgs.length)) {
        best = c;
        bestArgs = args;
      }
    }
    if (best == null) throw new IllegalStateException("No usable constructor in " + className);
    try {
      best.setAccessible(true);
      return best.newInstance(bestArgs);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + className, e.getCause() != null ? e.getCause() : e);
    }
  }
}
