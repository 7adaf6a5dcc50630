/*
 * Container the compiler builds when @ClassMapping is repeated on one type; the processor looks
 * for it alongside single occurrences.
 */
package com.quadanix.code.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 结合{@code FieldMappings}和{@code ClassMapping}使用形成编译时一系列生成对应topic的类
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ClassMappings {
    ClassMapping[] value();
}
