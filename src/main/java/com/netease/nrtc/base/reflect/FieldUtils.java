/*
 * Reflection helpers: one filters a class's public fields, including inherited ones since
 * getFields returns them, down to the static ones by testing the STATIC modifier bit; the other
 * null-checks its arguments and returns the field's annotation of the given type, or null when it
 * is absent.
 */
package com.netease.nrtc.base.reflect;

import com.netease.nrtc.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class FieldUtils {

    public static List<Field> getStaticFields(Class type) {
        final Field[] fields = type.getFields();

        final List<Field> result = new ArrayList<Field>();
        for (final Field field : fields) {
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                result.add(field);
            }
        }
        return result;
    }

    public static <A extends Annotation> A getFieldAnnotation(Field field, Class<A> annotationClass) {
        Preconditions.requireNonNull(field);
        Preconditions.requireNonNull(annotationClass);
        return field.getAnnotation(annotationClass);
    }

}
