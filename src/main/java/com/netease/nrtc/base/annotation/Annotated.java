package com.netease.nrtc.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks items that native code reaches by name, so they keep their names and signatures.
 */
@Retention(RetentionPolicy.CLASS)
@Annotated
public @interface Annotated {
}
