// Stand-in for the IDE platform's annotations: marks a parameter or result that is never null, as Kotlin reads it.
package org.jetbrains.annotations;

import java.lang.annotation.*;

/**
 * Has no value or exception attributes here, unlike the library's annotation.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface NotNull { }
