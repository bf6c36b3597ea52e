// Stand-in for the IDE platform: paints the summary icon of an editor's error stripe.
package com.intellij.openapi.editor.markup;

public interface ErrorStripeRenderer { }
