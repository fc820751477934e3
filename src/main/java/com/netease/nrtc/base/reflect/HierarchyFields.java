package com.netease.nrtc.base.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HierarchyFields {

    /**
     * Return all fields of the given Class, including any fields from all their super classes.
     * The results also include any synthetic fields and will not be sorted in any way.
     * <p>
     * 获取该类及所有父类所有的成员字段
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        ArrayList<Field> fields = new ArrayList<Field>();
        // Walks up until getSuperclass returns null. Subclass fields come first. Fields declared
        // only on interfaces are never reached.
        while (clazz != null) {
            Collections.addAll(fields, clazz.getDeclaredFields());
            clazz = clazz.getSuperclass();
        }
        return fields;
    }
}
