/*
 * Two access kinds, READ and WRITE, used as the type of FieldAccess.access().
 */
package com.netease.nrtc.base.annotation;

@Annotated
public enum AccessPolicy {
    READ,
    WRITE
}
