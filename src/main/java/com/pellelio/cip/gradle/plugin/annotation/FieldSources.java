/*
 * contains tells whether a FieldSource lists the given SourceType, checking its value array one
 * element at a time.
 */
package com.pellelio.cip.gradle.plugin.annotation;

import java.util.Arrays;

public class FieldSources {
    public static boolean contains(FieldSource fieldSource, SourceType sourceType) {
        return Arrays.asList(fieldSource.value()).contains(sourceType);
    }
}
