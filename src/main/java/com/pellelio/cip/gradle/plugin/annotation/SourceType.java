/*
 * SourceType names the four kinds of generated class that a field can be assigned to.
 */
package com.pellelio.cip.gradle.plugin.annotation;

public enum SourceType {
    Search, Save, List, Detail
}
