// Stand-in for the IDE platform: a completion item that wraps another and shows it.
package com.intellij.codeInsight.lookup;

public class LookupElementDecorator<T extends LookupElement> extends LookupElement {
  private final T delegate;

  protected LookupElementDecorator(T delegate) { this.delegate = delegate; }

  public T getDelegate() { return delegate; }

  @Override
  public String getLookupString() { return delegate.getLookupString(); }

  @Override
  public void renderElement(LookupElementPresentation presentation) { delegate.renderElement(presentation); }

  @Override
  public boolean isWorthShowingInAutoPopup() { return delegate.isWorthShowingInAutoPopup(); }

  @Override
  public <C> C as(Class<C> aClass) {
    C self = super.as(aClass);
    return self != null ? self : delegate.as(aClass);
  }
}
