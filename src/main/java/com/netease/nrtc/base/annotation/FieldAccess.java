/*
 * Field annotation kept at runtime, so reflection can read a field's declared type, allowed ints
 * or strings, whether it is required, its Privilege and its AccessPolicy.
 */
package com.netease.nrtc.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAccess {
    Class<?> type();

    int[] allowedValues() default {};

    String[] allowedStrings() default {};

    boolean required();

    Privilege privilege();

    AccessPolicy access();
}
