// Stand-in for the IDE platform: the lexer-based highlighting of a language (its lexer is not modelled here).
package com.intellij.openapi.fileTypes;

public interface SyntaxHighlighter { }
