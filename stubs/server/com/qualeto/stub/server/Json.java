package com.qualeto.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;

/**
 * JSON in the app's shapes: fields under the names of the Mobile* classes, dates as milliseconds,
 * and "@c" (Jackson's MINIMAL_CLASS id, e.g. ".MobileSecret") on the polymorphic ones.
 */
final class Json {
	static final ObjectMapper MAPPER = new ObjectMapper();

	private Json() {
	}

	static ObjectNode obj(Object... kv) {
		ObjectNode node = MAPPER.createObjectNode();
		for (int i = 0; i < kv.length; i += 2) {
			node.set((String) kv[i], tree(kv[i + 1]));
		}
		return node;
	}

	/** An object of a polymorphic type: type is the class's simple name. */
	static ObjectNode typed(String type, Object... kv) {
		ObjectNode node = obj("@c", "." + type);
		node.setAll(obj(kv));
		return node;
	}

	static ArrayNode arr(Collection<?> items) {
		ArrayNode array = MAPPER.createArrayNode();
		for (Object item : items) {
			array.add(tree(item));
		}
		return array;
	}

	static JsonNode tree(Object value) {
		if (value instanceof JsonNode) {
			return (JsonNode) value;
		}
		if (value instanceof Collection) {
			return arr((Collection<?>) value);
		}
		return MAPPER.valueToTree(value);
	}
}
