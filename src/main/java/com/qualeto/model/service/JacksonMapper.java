package com.qualeto.model.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.common.api.ApiErrors;

import java.io.IOException;

/**
 * The older generation's name for the app's JSON mapper: it hands every call to
 * com.qualeto.common.api.ApiErrors, so both generations read and write the same JSON, and
 * reports failures as JacksonException, an IOException its callers catch. A field path names a
 * field of a JSON object, with dots between nested fields; a missing field gives null.
 */
public class JacksonMapper {
	private final ApiErrors mapper;

	public JacksonMapper(boolean indentOutput) {
		this(indentOutput, true);
	}

	public JacksonMapper(boolean indentOutput, boolean ignoreUnknownProperties) {
		mapper = new ApiErrors(indentOutput, ignoreUnknownProperties);
	}

	public String toJson(Object value) throws JacksonException {
		try {
			return mapper.toJson(value);
		} catch (ApiErrors.ApiServerException e) {
			throw new JacksonException(e.getMessage(), e);
		}
	}

	public JsonNode createNode(String json) throws JacksonException {
		try {
			return mapper.parse(json);
		} catch (ApiErrors.ApiServerException e) {
			throw new JacksonException(e.getMessage(), e);
		}
	}

	public <V> V fromJson(String json, Class<V> valueClass) throws JacksonException {
		return fromJson(json, toTypeRef(valueClass));
	}

	public <V> V fromJson(String json, TypeReference<V> valueTypeRef) throws JacksonException {
		try {
			return mapper.fromJson(json, valueTypeRef);
		} catch (ApiErrors.ApiServerException e) {
			throw new JacksonException(e.getMessage(), e);
		}
	}

	public <V> V fromJson(String json, Class<V> valueClass, String fieldNamePath) throws JacksonException {
		return fromJson(createNode(json), toTypeRef(valueClass), fieldNamePath);
	}

	public <V> V fromJson(String json, TypeReference<V> valueTypeRef, String fieldNamePath) throws JacksonException {
		return fromJson(createNode(json), valueTypeRef, fieldNamePath);
	}

	public <V> V fromJson(JsonNode node, Class<V> valueClass, String fieldNamePath) throws JacksonException {
		return fromJson(node, toTypeRef(valueClass), fieldNamePath);
	}

	public <V> V fromJson(JsonNode node, TypeReference<V> valueTypeRef, String fieldNamePath) throws JacksonException {
		String[] fields = fieldNamePath.split("\\.");
		for (int i = 0; i < fields.length - 1; i++) {
			node = node == null ? null : node.get(fields[i]);
		}
		try {
			return mapper.readField(node, valueTypeRef, fields[fields.length - 1]);
		} catch (ApiErrors.ApiServerException e) {
			throw new JacksonException(e.getMessage(), e);
		}
	}

	public static <V> TypeReference<V> toTypeRef(Class<V> valueClass) {
		return ApiErrors.typeOf(valueClass);
	}

	/**
	 * A JSON text or response that could not be read or written.
	 */
	public static class JacksonException extends IOException {
		private static final long serialVersionUID = 1L;

		public JacksonException(String message) {
			super(message);
		}

		public JacksonException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
