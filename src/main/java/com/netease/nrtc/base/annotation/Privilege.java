/*
 * Three visibility levels, used as the type of FieldAccess.privilege().
 */
package com.netease.nrtc.base.annotation;

@Annotated
public enum Privilege {
    PUBLIC,
    PROTECTED,
    PRIVATE
}
