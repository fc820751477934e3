/*
 * Field annotation giving a float range from and to; CLASS retention keeps it in class files but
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
public @interface FloatRange {
    @Annotated
    float from();

    @Annotated
    float to();
}
