// Stand-in for the IDE platform: saves a state property that is a map as its entries.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/**
 * No elements here; the platform annotation can also name the entry, key and value tags.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMap {
}
