/*
 * Reads fields and calls methods declared directly on a class through reflection, bypassing access
 * checks. Any failure or type mismatch yields null or a shorter list instead of an exception.
 */
package com.syvano.ads.applovin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class ReflectionUtils {
	static <T> T getFieldValue(@NonNull Class<?> root, @NonNull String fieldName, @NonNull Class<T> clazz, @Nullable Object deps) {
		try {
			Field field = root.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object fieldVal = field.get(deps);
			if (clazz.isInstance(fieldVal)) {
				return clazz.cast(fieldVal);
			}
		} catch (Exception ignored) {
		}

		return null;
	}

	static <T> List<T> getFieldValues(@NonNull Class<?> root, @NonNull Class<T> clazz, @Nullable Object deps) {
		final List<T> toRet = new ArrayList<>(0);
		try {
			for (Field field : root.getDeclaredFields()) {
				field.setAccessible(true);
				// Matches only fields whose declared type equals clazz exactly, not subtypes; each
				// match is re-read by name, and null values are left out.
				if (!field.getType().equals(clazz))
					continue;

				T fieldValue = getFieldValue(root, field.getName(), clazz, deps);
				if (fieldValue != null) {
					toRet.add(fieldValue);
				}
			}
		} catch (Exception ignored) {
		}

		return toRet;
	}

	static <T> T invokeMethod(@NonNull Class<?> root, @NonNull String methodName, @NonNull Class<T> clazz, @Nullable Object deps, Object... args) {
		try {
			// Looks up the no-parameter method of that name, so the call succeeds only when args
			// is empty; otherwise null is returned.
			Method method = root.getDeclaredMethod(methodName);
			method.setAccessible(true);
			Object methodVal = method.invoke(deps, args);
			if (clazz.isInstance(methodVal)) {
				return clazz.cast(methodVal);
			}
		} catch (Exception ignored) {
		}

		return null;
	}
}
