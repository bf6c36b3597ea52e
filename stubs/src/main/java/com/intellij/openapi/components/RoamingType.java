// Stand-in for the IDE platform: whether a settings file follows the user to other machines.
package com.intellij.openapi.components;

public enum RoamingType { DEFAULT, PER_OS, DISABLED }
