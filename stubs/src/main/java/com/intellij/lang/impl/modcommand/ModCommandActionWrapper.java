// Stand-in for the IDE platform: an intention made from a mod-command action.
package com.intellij.lang.impl.modcommand;

public abstract class ModCommandActionWrapper { }
