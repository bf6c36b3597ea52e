// Stand-in for the IDE platform: a store that settings files are read from and written to, besides the local one.
package com.intellij.configurationStore;

/**
 * Empty in this stub, while the platform interface declares read, write and delete methods.
 */
public interface StreamProvider {
}
