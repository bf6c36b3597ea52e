// Stand-in for the IDE platform: a value shown by the debugger.
package com.intellij.xdebugger.frame;

public abstract class XValue {
}
