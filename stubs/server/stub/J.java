/*
 * Stand-in server (stubs/): JSON helpers over Jackson's tree model.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds Jackson tree nodes from plain Java values, and parses request bodies so that blank,
 * malformed or non-object JSON becomes an empty object.
 */
final class J {
    static final ObjectMapper M = new ObjectMapper();

    private J() {}

    /** Alternating keys and values; values go through M.valueToTree, so nodes, strings, numbers, lists and maps all fit. */
    static ObjectNode o(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i + 1 < kv.length; i += 2) o.set(String.valueOf(kv[i]), node(kv[i + 1]));
        return o;
    }

    static ArrayNode a(Object... items) {
        ArrayNode a = M.createArrayNode();
        for (Object it : items) a.add(node(it));
        return a;
    }

    static ArrayNode a(Iterable<?> items) {
        ArrayNode a = M.createArrayNode();
        for (Object it : items) a.add(node(it));
        return a;
    }

    static JsonNode node(Object v) {
        return v instanceof JsonNode ? (JsonNode) v : M.valueToTree(v);
    }

    static ObjectNode parse(String s) {
        try {
            JsonNode n = s == null || s.isBlank() ? null : M.readTree(s);
            return n instanceof ObjectNode ? (ObjectNode) n : M.createObjectNode();
        } catch (Exception e) {
            return M.createObjectNode();
        }
    }
}
