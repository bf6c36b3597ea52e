// Stand-in for the IDE platform: marks a method that must run off the event dispatch thread.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface RequiresBackgroundThread { }
