// Stand-in for the IDE platform: a settings page that can be found by id.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends ConfigurableWithId {
}
