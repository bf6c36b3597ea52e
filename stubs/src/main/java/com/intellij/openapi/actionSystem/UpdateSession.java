// Stand-in for the IDE platform: caches of one action update (presentations, children, shared data).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.util.List;
import java.util.function.Supplier;

public interface UpdateSession {
  /** No session: asking it for anything computes directly, without caches. */
  UpdateSession EMPTY = new UpdateSession() {
    @Override
    public Iterable<? extends AnAction> expandedChildren(ActionGroup actionGroup) { return List.of(actionGroup.getChildren(null)); }

    @Override
    public List<? extends AnAction> children(ActionGroup actionGroup) { return List.of(actionGroup.getChildren(null)); }

    @Override
    public Presentation presentation(AnAction action) { return action.getTemplatePresentation().clone(); }

    @Override
    public <T> T sharedData(Key<T> key, Supplier<? extends T> provider) { return provider.get(); }

    @Override
    public <T> T compute(Object action, String operationName, ActionUpdateThread updateThread, Supplier<? extends T> supplier) {
      return supplier.get();
    }
  };

  Iterable<? extends AnAction> expandedChildren(ActionGroup actionGroup);

  List<? extends AnAction> children(ActionGroup actionGroup);

  Presentation presentation(AnAction action);

  <T> T sharedData(Key<T> key, Supplier<? extends T> provider);

  <T> T compute(Object action, String operationName, ActionUpdateThread updateThread, Supplier<? extends T> supplier);
}
