// Stand-in for the IDE platform's annotations: marks a string written in a language.
package org.intellij.lang.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.ANNOTATION_TYPE})
public @interface Language {
  // Has no prefix or suffix attributes here, unlike the library's annotation.
  String value();
}
