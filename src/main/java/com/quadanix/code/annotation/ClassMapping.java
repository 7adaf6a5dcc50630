/*
 * Source-only, repeatable annotation on a type asking the processor to generate one class for its
 * topic, named className, placed in packageName or, when that is empty, in the topic's configured
 * default package or the source type's package. includeAllFields decides whether fields without a
 * matching @FieldMapping are copied, and the lombok-typed members choose the annotations put on
 * the generated class.
 */
package com.quadanix.code.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 注解定义与@ClassMappings配合使用
 * 定义两个值topic和className
 * topic表明只在此主题下统一变名
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@Repeatable(ClassMappings.class)
public @interface ClassMapping {

    /**
     * 主题
     *
     * @return 主题
     */
   String topic();

    /**
     * 包名
     * @return 包名
     */
   String packageName() default "";

    /**
     * 要生成的类名
     *
     * @return 生成的类名
     */
    String className();

    /**
     * 是否包括所有字段
     * <ul>
     *     <li>{@code false} 不包含所有,需要明确标注</li>
     *     <li>{@code true} 包含所有,无需明确标注</li>
     * </ul>
     * @return 是否包括所有字段
     */
    boolean includeAllFields() default true;
    /**
     * 默认lombok
     */
    Getter Getter() default @Getter;

    // The processor reads only the lombok members written explicitly in an occurrence, so these
    // defaults are not used; with none written, the topic's option default or @Getter and @Setter
    // apply.
    Setter Setter() default @Setter;

    Builder Builder() default @Builder;

    Data Data() default @Data;

    ToString ToString() default @ToString;

    EqualsAndHashCode EqualsAndHashCode() default @EqualsAndHashCode;

    AllArgsConstructor AllArgsConstructor() default @AllArgsConstructor;

    NoArgsConstructor NoArgsConstructor() default @NoArgsConstructor;

    SuperBuilder SuperBuilder() default @SuperBuilder;
}
