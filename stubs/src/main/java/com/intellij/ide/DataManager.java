// Stand-in for the IDE platform: builds data contexts from a component and its parents.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DataSnapshotProvider;
import com.intellij.openapi.actionSystem.CustomizedDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import javax.swing.JComponent;

@Service
public class DataManager {
  private static final String PROVIDER_PROPERTY = "DataManager.dataProvider";

  public static DataManager getInstance() { return ApplicationManager.getApplication().getService(DataManager.class); }

  /** The component's own data first, then each parent's; a null component gives an empty context. */
  public DataContext getDataContext(Component component) {
    DataContext context = DataContext.EMPTY_CONTEXT;
    if (component == null) return context;
    java.util.List<Component> chain = new java.util.ArrayList<>();
    for (Component c = component; c != null; c = c.getParent()) chain.add(c);
    for (int i = chain.size() - 1; i >= 0; i--) {
      Component c = chain.get(i);
      DataSnapshotProvider provider = snapshotOf(c);
      if (provider != null) context = CustomizedDataContext.withSnapshot(context, provider);
    }
    return context;
  }

  /** The context of the focused component. */
  public DataContext getDataContext() {
    return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
  }

  private static DataSnapshotProvider snapshotOf(Component c) {
    Object registered = c instanceof JComponent ? ((JComponent)c).getClientProperty(PROVIDER_PROPERTY) : null;
    if (registered == null && !(c instanceof com.intellij.openapi.actionSystem.UiDataProvider) && !(c instanceof DataProvider)) return null;
    return sink -> {
      DataSink.uiDataSnapshot(sink, c);
      if (registered != null) DataSink.uiDataSnapshot(sink, registered);
    };
  }

  public static void registerDataProvider(JComponent component, DataProvider provider) { component.putClientProperty(PROVIDER_PROPERTY, provider); }

  public static void removeDataProvider(JComponent component) { component.putClientProperty(PROVIDER_PROPERTY, null); }
}
