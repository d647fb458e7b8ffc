package com.qualeto.common.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Type;
import java.util.Collection;

import org.slf4j.Logger;

/**
 * The app's JSON mapper (Jackson). Objects are read and written through their fields, not their
 * getters, so what is written is read back unchanged; logger fields are left out. Every failure
 * is thrown as the unchecked ApiServerException. The field forms read one field of a JSON object
 * and give null when it is missing.
 */
public class ApiErrors {
	private final ObjectMapper mapper;

	public ApiErrors(boolean indentOutput, boolean ignoreUnknownProperties) {
		mapper = new ObjectMapper();
		mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		mapper.setVisibility(PropertyAccessor.CREATOR, Visibility.ANY);
		mapper.configOverride(Logger.class).setIsIgnoredType(Boolean.TRUE);
		mapper.configure(SerializationFeature.INDENT_OUTPUT, indentOutput);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !ignoreUnknownProperties);
	}

	/**
	 * A list or set whose elements share a base class marked with @JsonTypeInfo is written as a
	 * collection of that base class, so each element keeps its type id and is read back as its own
	 * subclass.
	 */
	public String toJson(Object value) {
		try {
			Class<?> base = value instanceof Collection ? typedBase((Collection<?>) value) : null;
			if (base != null) {
				return mapper.writerFor(mapper.getTypeFactory().constructCollectionType(Collection.class, base))
						.writeValueAsString(value);
			}
			return mapper.writeValueAsString(value);
		} catch (Exception e) {
			throw new ApiServerException("Fail to write json: " + e.getMessage(), e);
		}
	}

	private static Class<?> typedBase(Collection<?> values) {
		Class<?> base = null;
		for (Object v : values) {
			Class<?> b = v == null ? null : typedBase(v.getClass());
			if (b == null || (base != null && base != b)) {
				return null;
			}
			base = b;
		}
		return base;
	}

	private static Class<?> typedBase(Class<?> c) {
		Class<?> found = null;
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			if (k.isAnnotationPresent(JsonTypeInfo.class)) {
				found = k;
			}
			for (Class<?> i : k.getInterfaces()) {
				if (i.isAnnotationPresent(JsonTypeInfo.class)) {
					found = i;
				}
			}
		}
		return found;
	}

	public String serialize(Object value) {
		return toJson(value);
	}

	public JsonNode parse(String json) {
		try {
			return mapper.readTree(json);
		} catch (Exception e) {
			throw new ApiServerException("Fail to parse json: " + e.getMessage(), e);
		}
	}

	public <T> T fromJson(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			throw new ApiServerException("Fail to parse json to type: " + clazz + ": " + e.getMessage(), e);
		}
	}

	public <T> T fromJson(String json, TypeReference<T> typeRef) {
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructType(typeRef.getType()));
		} catch (Exception e) {
			throw new ApiServerException("Fail to parse json to type: " + typeRef.getType() + ": " + e.getMessage(), e);
		}
	}

	public <T> T fromJson(JsonNode json, Class<T> clazz, String field) {
		return readField(json, typeOf(clazz), field);
	}

	public <T> T parse(String json, Class<T> clazz) {
		return fromJson(json, clazz);
	}

	public <T> T parse(JsonNode json, TypeReference<T> typeRef, String field) {
		return readField(json, typeRef, field);
	}

	public <T> T parseJson(String json, Class<T> clazz) {
		return fromJson(json, clazz);
	}

	public <T> T readValue(String json, Class<T> clazz) {
		return fromJson(json, clazz);
	}

	public <T> T readValue(JsonNode json, Class<T> clazz, String field) {
		return readField(json, typeOf(clazz), field);
	}

	public <V> V deserialize(String json, TypeReference<V> typeRef) {
		return fromJson(json, typeRef);
	}

	public <V> V readField(JsonNode json, TypeReference<V> typeRef, String field) {
		JsonNode node = json == null ? null : json.get(field);
		if (node == null || node.isNull()) {
			return null;
		}
		try {
			return mapper.readValue(mapper.treeAsTokens(node), mapper.getTypeFactory().constructType(typeRef.getType()));
		} catch (Exception e) {
			throw new ApiServerException("Fail to parse field: " + field + " to type: " + typeRef.getType() + ": " + e.getMessage(), e);
		}
	}

	public static <T> TypeReference<T> typeOf(final Class<T> clazz) {
		return new TypeReference<T>() {
			@Override
			public Type getType() {
				return clazz;
			}
		};
	}

	public static <T> TypeReference<T> toTypeReference(Class<T> clazz) {
		return typeOf(clazz);
	}

	public static <T> TypeReference<T> typeReferenceOf(Class<T> clazz) {
		return typeOf(clazz);
	}

	/**
	 * A response or a JSON text that could not be read or written.
	 */
	public static class ApiServerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ApiServerException(String message) {
			super(message);
		}

		public ApiServerException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
