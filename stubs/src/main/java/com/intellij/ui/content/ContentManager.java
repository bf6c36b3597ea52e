// Stand-in for the IDE platform: the tabs of a tool window, with selection and listeners.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;
import javax.swing.JComponent;

public interface ContentManager extends Disposable {
  boolean canCloseContents();

  JComponent getComponent();

  void addContent(Content content);

  void addContent(Content content, int index);

  boolean removeContent(Content content, boolean dispose);

  ActionCallback removeContent(Content content, boolean dispose, boolean requestFocus, boolean forcedFocus);

  void removeAllContents(boolean dispose);

  void setSelectedContent(Content content);

  void setSelectedContent(Content content, boolean requestFocus);

  ActionCallback setSelectedContent(Content content, boolean requestFocus, boolean forcedFocus, boolean implicit);

  void addSelectedContent(Content content);

  void removeFromSelection(Content content);

  Content getSelectedContent();

  Content[] getSelectedContents();

  boolean isSelected(Content content);

  Content[] getContents();

  int getContentCount();

  Content getContent(int index);

  Content getContent(JComponent component);

  int getIndexOfContent(Content content);

  ActionCallback requestFocus(Content content, boolean forced);

  void addContentManagerListener(ContentManagerListener listener);

  void removeContentManagerListener(ContentManagerListener listener);

  boolean isDisposed();
}
