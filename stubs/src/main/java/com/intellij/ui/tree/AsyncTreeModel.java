// Stand-in for the IDE platform: a tree model over another one whose nodes load later: a node's children are loaded on the EDT after they are first asked for, and listeners hear them inserted; visitors search it in the background.
package com.intellij.ui.tree;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class AsyncTreeModel implements TreeModel {
  private final TreeModel model;
  private final Set<Object> loaded = new HashSet<>();
  private final Set<Object> pending = new HashSet<>();
  private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();

  /** Passes on what the model tells; a changed structure is loaded again. */
  private final TreeModelListener forwarder = new TreeModelListener() {
    @Override
    public void treeNodesChanged(TreeModelEvent e) { if (isLoaded(e)) for (TreeModelListener l : listeners) l.treeNodesChanged(copy(e)); }

    @Override
    public void treeNodesInserted(TreeModelEvent e) { if (isLoaded(e)) for (TreeModelListener l : listeners) l.treeNodesInserted(copy(e)); }

    @Override
    public void treeNodesRemoved(TreeModelEvent e) { if (isLoaded(e)) for (TreeModelListener l : listeners) l.treeNodesRemoved(copy(e)); }

    @Override
    public void treeStructureChanged(TreeModelEvent e) {
      synchronized (loaded) {
        loaded.clear();
        pending.clear();
      }
      for (TreeModelListener l : listeners) l.treeStructureChanged(copy(e));
    }
  };

  public AsyncTreeModel(TreeModel model, Disposable parent) {
    this.model = model;
    model.addTreeModelListener(forwarder);
    Disposer.register(parent, () -> model.removeTreeModelListener(forwarder));
  }

  public TreeModel getModel() { return model; }

  /** Whether children asked for are still to be loaded. */
  public boolean isProcessing() {
    synchronized (loaded) {
      return !pending.isEmpty();
    }
  }

  /**
   * Walks the tree depth-first with the visitor in the background (loading nodes on the EDT on the way if allowed); the promise
   * gives the path where it interrupted, or null, once the walk is done.
   */
  public Promise<TreePath> accept(TreeVisitor visitor, boolean allowLoading) {
    AsyncPromise<TreePath> promise = new AsyncPromise<>();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Object root = model.getRoot();
        promise.setResult(root == null ? null : find(new TreePath(root), visitor, allowLoading));
      }
      catch (RuntimeException | Error e) {
        promise.setError(e);
      }
    });
    return promise;
  }

  private TreePath find(TreePath path, TreeVisitor visitor, boolean allowLoading) {
    TreeVisitor.Action action = visitor.visit(path);
    if (action == TreeVisitor.Action.INTERRUPT) return path;
    return action == TreeVisitor.Action.CONTINUE ? findBelow(path, visitor, allowLoading) : null;
  }

  private TreePath findBelow(TreePath path, TreeVisitor visitor, boolean allowLoading) {
    Object node = path.getLastPathComponent();
    if (!isLoaded(node) && !allowLoading) return null;
    // The node's children are read on the EDT, where the model is built and listeners hear of the children loaded
    List<Object> children = new ArrayList<>();
    ApplicationManager.getApplication().invokeAndWait(() -> {
      load(node);
      for (int i = 0; i < model.getChildCount(node); i++) children.add(model.getChild(node, i));
    });
    for (Object child : children) {
      TreePath childPath = path.pathByAddingChild(child);
      TreeVisitor.Action action = visitor.visit(childPath);
      if (action == TreeVisitor.Action.INTERRUPT) return childPath;
      if (action == TreeVisitor.Action.SKIP_SIBLINGS) break;
      if (action == TreeVisitor.Action.CONTINUE) {
        TreePath found = findBelow(childPath, visitor, allowLoading);
        if (found != null) return found;
      }
    }
    return null;
  }

  private boolean isLoaded(Object node) {
    synchronized (loaded) {
      return loaded.contains(node);
    }
  }

  private boolean isLoaded(TreeModelEvent e) { return e.getTreePath() != null && isLoaded(e.getTreePath().getLastPathComponent()); }

  private TreeModelEvent copy(TreeModelEvent e) { return new TreeModelEvent(this, e.getTreePath(), e.getChildIndices(), e.getChildren()); }

  /** Loads the node's children now: listeners hear them inserted. */
  private void load(Object node) {
    synchronized (loaded) {
      pending.remove(node);
      if (!loaded.add(node)) return;
    }
    int count = model.getChildCount(node);
    if (count == 0) return;
    int[] indices = new int[count];
    Object[] children = new Object[count];
    for (int i = 0; i < count; i++) {
      indices[i] = i;
      children[i] = model.getChild(node, i);
    }
    TreeModelEvent event = new TreeModelEvent(this, pathTo(node), indices, children);
    for (TreeModelListener l : listeners) l.treeNodesInserted(event);
  }

  /** The path from the root to a loaded node. */
  private TreePath pathTo(Object node) {
    Object root = model.getRoot();
    List<Object> path = new ArrayList<>();
    return root != null && collectPath(root, node, path) ? new TreePath(path.toArray()) : new TreePath(node);
  }

  private boolean collectPath(Object current, Object target, List<Object> path) {
    path.add(current);
    if (current == target) return true;
    if (isLoaded(current)) {
      for (int i = 0; i < model.getChildCount(current); i++) {
        if (collectPath(model.getChild(current, i), target, path)) return true;
      }
    }
    path.remove(path.size() - 1);
    return false;
  }

  @Override
  public Object getRoot() { return model.getRoot(); }

  @Override
  public Object getChild(Object parent, int index) { return model.getChild(parent, index); }

  /** The number of loaded children: none until the node is loaded, which this asks for. */
  @Override
  public int getChildCount(Object parent) {
    if (isLoaded(parent)) return model.getChildCount(parent);
    boolean schedule;
    synchronized (loaded) {
      schedule = pending.add(parent);
    }
    if (schedule) ApplicationManager.getApplication().invokeLater(() -> load(parent));
    return 0;
  }

  @Override
  public boolean isLeaf(Object node) { return model.isLeaf(node); }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) { model.valueForPathChanged(path, newValue); }

  @Override
  public int getIndexOfChild(Object parent, Object child) { return model.getIndexOfChild(parent, child); }

  @Override
  public void addTreeModelListener(TreeModelListener l) { listeners.add(l); }

  @Override
  public void removeTreeModelListener(TreeModelListener l) { listeners.remove(l); }
}
