/*
 * FieldDesc describes an extra field by name and type for FieldSource.moreFields, and the type
 * defaults to String.
 */
package com.pellelio.cip.gradle.plugin.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDesc {
    String name();

    Class<?> type() default String.class;
}
