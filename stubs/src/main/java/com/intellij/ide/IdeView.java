// Stand-in for the IDE platform: the view (project view, ...) where new files are created.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;

public interface IdeView {
  /** The directory to create in: the only one shown, or one the user picks; null when none. */
  PsiDirectory getOrChooseDirectory();
}
