/*
 * Container the compiler builds when @FieldMapping is repeated on one field, one entry per topic.
 */
package com.quadanix.code.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface FieldMappings {
    FieldMapping[] value();
}
