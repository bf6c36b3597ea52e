// Stand-in for the IDE platform: the project view's "Project" pane: the tree of the project's directories and files, from its base directory, updated after file system changes.
package com.intellij.ide.projectView.impl;

import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.tree.StructureTreeModel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class ProjectViewPane extends AbstractProjectViewPane {
  public static final String ID = "ProjectPane";

  public ProjectViewPane(Project project) {
    super(project);
    // Changed files schedule an update of the pane, as the project view follows the file system
    ApplicationManager.getApplication().getMessageBus().connect(project).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(List<? extends VFileEvent> events) {
        myProject.getMessageBus().syncPublisher(ProjectViewListener.TOPIC).paneUpdateScheduled(ProjectViewPane.this);
      }
    });
  }

  @Override
  public String getId() { return ID; }

  @Override
  public String getTitle() { return "Project"; }

  @Override
  public Icon getIcon() { return AllIcons.Nodes.Folder; }

  @Override
  public boolean isDefaultPane(Project project) { return true; }

  /** The tree, made once: its root is the project's base directory. */
  @Override
  public synchronized JComponent createComponent() {
    if (myTree == null) {
      String basePath = myProject.getBasePath();
      VirtualFile base = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
      PsiDirectory dir = base == null ? null : PsiManager.getInstance(myProject).findDirectory(base);
      TreeNode root = dir == null ? new DefaultMutableTreeNode() : new LazyNode(new PsiDirectoryNode(myProject, dir));
      myTree = new JTree(new StructureTreeModel<>(this, root) {
        /** Reads the children of the nodes made so far again; listeners hear what was removed and inserted. */
        @Override
        public Promise<?> invalidateAsync() {
          Runnable update = () -> { if (getRoot() instanceof LazyNode node) node.update(this); };
          if (SwingUtilities.isEventDispatchThread()) update.run();
          else ApplicationManager.getApplication().invokeLater(update);
          // Resolved at once, even while the update still waits for the event dispatch thread; the
          // platform's model resolves this promise only after the tree is updated.
          return Promises.resolvedPromise();
        }
      });
    }
    return myTree;
  }

  /** A tree node over a structure node; its children are made when first asked for. */
  private static final class LazyNode extends DefaultMutableTreeNode {
    private boolean childrenMade;

    LazyNode(AbstractTreeNode<?> node) { super(node); }

    private AbstractTreeNode<?> node() { return (AbstractTreeNode<?>)getUserObject(); }

    private void makeChildren() {
      if (childrenMade) return;
      childrenMade = true;
      for (AbstractTreeNode<?> child : node().getChildren()) {
        child.setParent(node());
        add(new LazyNode(child));
      }
    }

    /** Brings the children made so far in line with the structure, keeping the nodes that are still there. */
    void update(DefaultTreeModel model) {
      if (!childrenMade) return;
      List<AbstractTreeNode<?>> now = new ArrayList<>(node().getChildren());
      for (int i = getChildCount() - 1; i >= 0; i--) {
        Object value = ((LazyNode)getChildAt(i)).node().getValue();
        if (now.stream().noneMatch(n -> Objects.equals(n.getValue(), value))) model.removeNodeFromParent((LazyNode)getChildAt(i));
      }
      for (int i = 0; i < now.size(); i++) {
        AbstractTreeNode<?> child = now.get(i);
        boolean present = false;
        for (int j = 0; j < getChildCount() && !present; j++) present = Objects.equals(((LazyNode)getChildAt(j)).node().getValue(), child.getValue());
        if (present) continue;
        child.setParent(node());
        model.insertNodeInto(new LazyNode(child), this, Math.min(i, getChildCount()));
      }
      for (int i = 0; i < getChildCount(); i++) ((LazyNode)getChildAt(i)).update(model);
    }

    @Override
    public int getChildCount() {
      makeChildren();
      return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index) {
      makeChildren();
      return super.getChildAt(index);
    }

    @Override
    public int getIndex(TreeNode child) {
      makeChildren();
      return super.getIndex(child);
    }

    @Override
    public Enumeration<TreeNode> children() {
      makeChildren();
      return super.children();
    }

    @Override
    public boolean isLeaf() { return getChildCount() == 0; }
  }
}
