package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

/**
 * The view that new files are created in for a client's project view selection: the directory of
 * the selected items, taken when asked.
 */
class BackendIdeView(private val selectedItems: () -> List<PsiFileSystemItem>?) : IdeView {
  /** The one directory that the selection is in (a selected directory, or the directory of a selected file); null if none or several. */
  override fun getOrChooseDirectory(): PsiDirectory? =
    selectedItems()
      ?.mapNotNull { it as? PsiDirectory ?: (it as? PsiFile)?.containingDirectory }
      ?.distinct()
      ?.singleOrNull()
}
