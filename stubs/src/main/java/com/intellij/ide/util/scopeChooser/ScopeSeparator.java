// Stand-in for the IDE platform: a separator (with a title) between scopes in a scope chooser.
package com.intellij.ide.util.scopeChooser;

public final class ScopeSeparator extends ScopeDescriptor {
  private final String text;

  public ScopeSeparator(String text) {
    super(null);
    this.text = text;
  }

  @Override
  public String getDisplayName() { return text; }
}
