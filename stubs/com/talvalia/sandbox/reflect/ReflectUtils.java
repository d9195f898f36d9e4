/*
 * Stand-in for the clone engine's reflection helper: calls a method by name with real reflection.
 */
package com.talvalia.sandbox.reflect;

import java.lang.reflect.Method;

public class ReflectUtils {

    /** Calls the first method of that name and argument count, searching up the class tree. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
