// Stand-in for the IDE platform: a tool window factory whose content each client gets as a model of its own.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.wm.ToolWindowFactory;

public abstract class ViewModelToolWindowFactory implements ToolWindowFactory {
}
