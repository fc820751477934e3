/*
 * Field annotation listing permitted int values, retained at runtime so reflection can read them;
 * the list defaults to empty.
 */
package com.netease.nrtc.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Annotated
public @interface IntDef {
    @Annotated
    int[] value() default {};
}
