package com.vaadin.copilot;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Jackson helpers on top of Flow's {@link JacksonUtils} mapper.
 */
public class CopilotJacksonUtils {

    private CopilotJacksonUtils() {
        // Only static helpers
    }

    /**
     * Serializes the given object, e.g. a record, to a JSON string.
     *
     * @param value
     *            the object to serialize, may be null
     * @return the JSON string
     * @throws CopilotException
     *             if the object cannot be serialized
     */
    public static String writeValueAsString(Object value) {
        try {
            return JacksonUtils.getMapper().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new CopilotException("Unable to serialize " + value.getClass().getName(), e);
        }
    }

    /**
     * Converts a JSON object to a map of its fields. JSON null values become null, other values their text.
     *
     * @param json
     *            the JSON object
     * @return a map of field names to values
     */
    public static HashMap<String, String> toMap(JsonNode json) {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonNode> field : json.properties()) {
            JsonNode value = field.getValue();
            map.put(field.getKey(), value.isNull() ? null : value.asText());
        }
        return map;
    }
}
