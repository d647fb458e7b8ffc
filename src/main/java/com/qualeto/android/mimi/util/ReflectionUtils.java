/*
 * Finds a method by name and parameter types anywhere in a class hierarchy and invokes it
 * regardless of access, turning every failure into a logged null.
 */
package com.qualeto.android.mimi.util;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionUtils {

    private static Logger logger = LoggerFactory.getLogger(ReflectionUtils.class);

    /**
     * Tries the class's own declared methods, then its public ones including inherited ones, then
     * recurses into the superclass; returns null once the top of the hierarchy is passed without a
     * match.
     */
    public static Method findMethod(Class c, String methodName, Class[] parameterTypes) {
        Method method = null;

        try {
            method = c.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ex) {
            try {
                method = c.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ex2) {
                if (c.getSuperclass() != null) {
                    method = findMethod(c.getSuperclass(), methodName, parameterTypes);
                }
            }
        }
        return method;
    }

    public static Object invokeMethod(Object obj, String methodName,
                                      Class[] parameterTypes, Object[] args) {
        try {
            Method method = findMethod(obj.getClass(), methodName, parameterTypes);
            // If no method was found, method is null and the exception raised here is caught
            // below. A null result can therefore mean failure, a void method or a real null
            // return.
            method.setAccessible(true);

            return method.invoke(obj, args);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return null;
        }
    }
}
