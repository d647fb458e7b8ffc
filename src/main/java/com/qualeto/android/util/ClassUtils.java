/*
 * Reflection helpers that find a method by name and exact parameter types anywhere in a class
 * hierarchy and call it, including non-public methods. getMethod tries the class's declared
 * methods, then its public ones including inherited, then recurses into the superclass, returning
 * null once Object's superclass is reached. invoke logs any failure and returns null, so a null
 * result can mean either a failure or a void method.
 */
package com.qualeto.android.util;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassUtils {
	/**
	 * Slf4j Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(ClassUtils.class);

	/**
	 * Recursively looks up the method in the class and its superclasses
	 */
	public static Method getMethod(Class clazz, String methodName,
			Class[] parameterTypes) throws Exception {
		Method method = null;
		try {
			method = clazz.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			try {
				method = clazz.getMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e2) {
				if (clazz.getSuperclass() != null) {
					method = getMethod(clazz.getSuperclass(), methodName,
							parameterTypes);
				}
			}
		}
		return method;
	}

	/**
	 * Invoke via reflect, returns null on failure
	 */
	public static Object invoke(Object target, String methodName,
			Class[] paramsTypes, Object[] params) {
		Object result = null;
		try{
			Method method = getMethod(target.getClass(), methodName, paramsTypes);
			// Needed so private and protected methods found through getDeclaredMethod can be
			// called.
			method.setAccessible(true);
			result = method.invoke(target, params);
		}catch (Exception e) {
			logger.warn(e.toString(), e);
		}
		return result;
	}

	public static Object invoke(Object target, String methodName, Class[] paramsTypes) {
		// Passes an empty argument array, so only methods with no parameters, or matching empty
		// paramsTypes, can succeed.
		return invoke(target, methodName, paramsTypes, new Object[]{});
	}

	public static Object invoke(Object target, String methodName) {
		return invoke(target, methodName, new Class[]{}, new Object[]{});
	}
}
