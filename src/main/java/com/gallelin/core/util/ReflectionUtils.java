package com.gallelin.core.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflection helpers; lookups walk the superclasses, so inherited members count.
 */
public class ReflectionUtils {

    /**
     * Returns null where the field is missing or can't be read; a null target reads a static field.
     */
    public static Object getFieldValue(Class<?> clazz, String name, Object target) {
        try {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // The nearest declaration wins, so a subclass field hides a superclass field
                    // of the same name.
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return field.get(target);
                    }
                }
            }
        } catch (Throwable ignore) {
            // unreadable, e.g. a JDK field that the module system keeps closed
        }
        return null;
    }

    public static void setFieldValue(Field field, Object target, Object value) throws Exception {
        // Failures of setAccessible and set are thrown to the caller, unlike in getFieldValue.
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Returns null where no class in the hierarchy declares the method.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        // Only superclasses are searched, not interfaces; parameter types must match exactly.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignore) {
                // look in the superclass
            }
        }
        return null;
    }

    public static Object invokeMethod(Method method, Object target, Object... args) throws Exception {
        // An exception thrown by the method arrives wrapped in InvocationTargetException.
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    public static Set<Field> getFieldsWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotation) {
        Set<Field> fields = new LinkedHashSet<Field>();
        // Subclass fields come first, and the LinkedHashSet keeps that order.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
