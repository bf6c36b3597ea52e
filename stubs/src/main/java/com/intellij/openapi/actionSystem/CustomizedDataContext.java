// Stand-in for the IDE platform: a data context with values of its own over a parent context.
package com.intellij.openapi.actionSystem;

public final class CustomizedDataContext implements DataContext {
  private final DataContext parent;
  private final DataSnapshotProvider provider;
  private DataSinkImpl sink;

  private CustomizedDataContext(DataContext parent, DataSnapshotProvider provider) {
    this.parent = parent;
    this.provider = provider;
  }

  /** The provider runs once, when the first value is asked for; its values win over the parent's. */
  public static DataContext withSnapshot(DataContext parent, DataSnapshotProvider provider) {
    return new CustomizedDataContext(parent, provider);
  }

  private synchronized DataSinkImpl sink() {
    if (sink == null) {
      DataSinkImpl s = new DataSinkImpl();
      provider.dataSnapshot(s);
      sink = s;
    }
    return sink;
  }

  @Override
  public Object getData(String dataId) {
    DataSinkImpl s = sink();
    if (s.has(dataId)) return s.get(dataId);
    Object own = s.get(dataId);
    return own != null ? own : parent.getData(dataId);
  }
}
