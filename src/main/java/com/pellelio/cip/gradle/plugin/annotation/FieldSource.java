/*
 * @FieldSource marks the entity fields that go into generated classes. With RUNTIME retention it
 * can be read by reflection, and it applies only to fields; a field without it is not generated.
 */
package com.pellelio.cip.gradle.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldSource {
    // 字段出现在哪些生成的类中, 默认全部
    SourceType[] value() default {SourceType.Search, SourceType.Save, SourceType.List, SourceType.Detail};

    // 引用其他model的字段, 以<field>Id关联
    boolean reference() default false;

    // 引用字段附带的其他字段
    FieldDesc[] moreFields() default {};
}
