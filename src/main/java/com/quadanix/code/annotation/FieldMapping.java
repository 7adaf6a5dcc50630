package com.quadanix.code.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注字段在对应topic生成的类中的行为
 * 可以约束字段
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
@Repeatable(FieldMappings.class)
public @interface FieldMapping {
    /**
     * 同ClassMapping的唯一标识符的{@code topic}相配合
     *
     * @return 该标识符
     */
    String topic();

    /**
     * 字段对应的属性值
     *
     * @return 字段对应的属性值, 默认为空串 [即为与标注的变量同名].
     */
    String name() default "";

    /**
     * 是否排除该字段(包括{@code @ClassMapping}的includeAllFields = true的时候)
     * @return 是否排除该字段
     */
    boolean excluded() default false;

}
