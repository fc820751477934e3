/*
 * Field annotation giving an int range from and to; CLASS retention keeps it in class files but
 * out of runtime reflection.
 */
package com.netease.nrtc.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
@Annotated
public @interface IntRange {
    @Annotated
    int from();

    @Annotated
    int to();
}
