// Stand-in for the IDE platform: an inlay shown as a Swing component.
package com.intellij.openapi.editor;

import java.awt.Component;

public class ComponentInlayRenderer<T extends Component> {
  private final T component;

  public ComponentInlayRenderer(T component) { this.component = component; }

  public T getComponent() { return component; }
}
