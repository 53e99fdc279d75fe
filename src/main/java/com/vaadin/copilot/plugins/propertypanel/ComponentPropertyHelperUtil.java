package com.vaadin.copilot.plugins.propertypanel;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Helpers for component property values sent by the property panel.
 */
public class ComponentPropertyHelperUtil {

    private static final String VALUE_KEY = "value";

    private ComponentPropertyHelperUtil() {
        // Only static helpers
    }

    /**
     * Reads the "value" of a property request as a Java value: a missing or null value gives null, text a String,
     * a boolean a Boolean, a whole number an Integer (a Long if it does not fit), another number a Double and an
     * array an Object[] of such values.
     *
     * @param data
     *            the request data holding the value
     * @return the value
     * @throws IllegalArgumentException
     *             for a JSON object or another value that has no Java counterpart here
     */
    public static Object extractPropertyValueFromJson(JsonNode data) {
        return toJavaValue(data.get(VALUE_KEY));
    }

    private static Object toJavaValue(JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) {
            return null;
        }
        if (value.isTextual()) {
            return value.textValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        if (value.isIntegralNumber()) {
            return value.canConvertToInt() ? (Object) value.intValue() : (Object) value.longValue();
        }
        if (value.isNumber()) {
            return value.doubleValue();
        }
        if (value.isArray()) {
            Object[] values = new Object[value.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toJavaValue(value.get(i));
            }
            return values;
        }
        throw new IllegalArgumentException("Unsupported property value " + value);
    }
}
