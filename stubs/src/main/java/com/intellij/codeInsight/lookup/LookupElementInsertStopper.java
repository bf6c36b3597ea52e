// Stand-in for the IDE platform: a completion item that must not be inserted by typing a completion character.
package com.intellij.codeInsight.lookup;

public interface LookupElementInsertStopper { }
