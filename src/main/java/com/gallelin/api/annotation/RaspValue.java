/*
 * Runtime field annotation for a custom config entry: desc and value are required, while name and
 * hash have defaults.
 */
package com.gallelin.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义配置
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RaspValue {

    String name() default "";

    String desc();

    boolean hash() default false;

    String[] value();
}
