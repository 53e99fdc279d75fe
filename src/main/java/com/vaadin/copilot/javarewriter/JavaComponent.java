package com.vaadin.copilot.javarewriter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vaadin.copilot.rewriter.CopilotComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A component template: the tag (e.g. {@code Button}) or class name of the component, its properties and its children.
 * Templates come from the client (JSON of the same shape: {@code tag}, {@code className}, {@code props},
 * {@code children}, {@code metadata}) and are produced from the sources when a component is copied.
 * <p>
 * The properties and the children are mutable, as the rewriter consumes them while it writes the code. Text content is
 * given as children with the tag {@value #TEXT_NODE_TAG} whose {@code text} property holds the text.
 *
 * @param tag       the tag, may be null when the class name is given
 * @param className the fully qualified class name, may be null when the tag is given
 * @param props     the properties by name
 * @param children  the child templates
 * @param metadata  additional information about the component
 */
public record JavaComponent(String tag, String className, Map<String, Object> props, List<JavaComponent> children,
        Metadata metadata) implements CopilotComponent {

    /** The tag of a text child. */
    public static final String TEXT_NODE_TAG = "_TEXT_NODE_";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Additional information about a component that is not a property.
     */
    public static class Metadata {
        private String itemType;

        public Metadata() {
        }

        /** The fully qualified item class of a data component such as a Grid, or null. */
        public String getItemType() {
            return itemType;
        }

        public void setItemType(String itemType) {
            this.itemType = itemType;
        }
    }

    public JavaComponent {
        props = props == null ? new LinkedHashMap<>() : new LinkedHashMap<>(props);
        children = children == null ? new ArrayList<>() : new ArrayList<>(children);
        metadata = metadata == null ? new Metadata() : metadata;
    }

    public JavaComponent(String tag, String className, Map<String, Object> props, List<JavaComponent> children) {
        this(tag, className, props, children, null);
    }

    /**
     * The text content of the component, from its text children; empty when there is none.
     */
    public Optional<String> innerText() {
        String text = children.stream().filter(child -> TEXT_NODE_TAG.equals(child.tag()))
                .map(child -> child.props().get("text")).filter(Objects::nonNull).map(Object::toString)
                .collect(Collectors.joining());
        return text.isEmpty() ? Optional.empty() : Optional.of(text);
    }

    /** A copy with another tag; the metadata is shared, the property map and child list are copied. */
    public JavaComponent withTag(String newTag) {
        return new JavaComponent(newTag, className, props, children, metadata);
    }

    /**
     * The items of the {@code items} property, each an item as property name to value; empty when there are none.
     */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getItemsFromProperty() {
        Object items = props.get("items");
        if (items instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        return new ArrayList<>();
    }

    /**
     * Reads a template from its JSON form.
     *
     * @param json the JSON object, may be null
     * @return the template, or null for a null or JSON null node
     */
    public static JavaComponent componentFromJson(JsonNode json) {
        if (json == null || json.isNull()) {
            return null;
        }
        String tag = textOrNull(json.get("tag"));
        String className = textOrNull(json.get("className"));
        Map<String, Object> props = new LinkedHashMap<>();
        JsonNode propsJson = json.get("props");
        if (propsJson != null && propsJson.isObject()) {
            props = MAPPER.convertValue(propsJson, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        }
        List<JavaComponent> children = new ArrayList<>();
        JsonNode childrenJson = json.get("children");
        if (childrenJson != null && childrenJson.isArray()) {
            children = componentsFromJson((ArrayNode) childrenJson);
        }
        Metadata metadata = new Metadata();
        JsonNode metadataJson = json.get("metadata");
        if (metadataJson != null && metadataJson.isObject()) {
            metadata.setItemType(textOrNull(metadataJson.get("itemType")));
        }
        return new JavaComponent(tag, className, props, children, metadata);
    }

    /**
     * Reads a list of templates from their JSON form.
     *
     * @param json the JSON array, may be null
     * @return the templates, empty for a null array
     */
    public static List<JavaComponent> componentsFromJson(ArrayNode json) {
        List<JavaComponent> components = new ArrayList<>();
        if (json == null) {
            return components;
        }
        for (JsonNode item : json) {
            components.add(componentFromJson(item));
        }
        return components;
    }

    private static String textOrNull(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }
}
