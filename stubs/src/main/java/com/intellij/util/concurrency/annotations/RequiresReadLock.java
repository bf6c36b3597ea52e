// Stand-in for the IDE platform: marks a method that must run under the read lock.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface RequiresReadLock { }
