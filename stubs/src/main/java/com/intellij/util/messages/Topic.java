// Stand-in for the IDE platform: a message bus topic, named by its listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  public @interface AppLevel { }

  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  public @interface ProjectLevel { }

  public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  private final String displayName;
  private final Class<L> listenerClass;
  private final BroadcastDirection direction;

  public Topic(String displayName, Class<L> listenerClass) { this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN); }

  public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    this.displayName = displayName;
    this.listenerClass = listenerClass;
    this.direction = direction;
  }

  public Topic(Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }

  public Topic(Class<L> listenerClass, BroadcastDirection direction) { this(listenerClass.getSimpleName(), listenerClass, direction); }

  /**
   * The immediateDelivery flag is ignored in this stub, while the platform topic keeps it.
   */
  public Topic(Class<L> listenerClass, BroadcastDirection direction, boolean immediateDelivery) {
    this(listenerClass.getSimpleName(), listenerClass, direction);
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) { return new Topic<>(displayName, listenerClass); }

  public String getDisplayName() { return displayName; }

  public Class<L> getListenerClass() { return listenerClass; }

  public BroadcastDirection getBroadcastDirection() { return direction; }

  @Override
  public String toString() { return displayName; }
}
