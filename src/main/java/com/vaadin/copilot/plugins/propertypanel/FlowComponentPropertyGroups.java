/*
 * Sorts a Flow component's properties into named panel groups (General, Responsive Steps,
 * Behavior, Validation, Size, Others) and orders the names inside each group. create builds all
 * six groups and assigns properties in passes, in the order Behavior, Validation, General, Size,
 * Responsive Steps, then Others. It may then fold Others into General. General membership comes
 * from a shared set plus per-class sets gathered up the component's superclass chain. Each group's
 * names are then sorted by the first PropertyNameSortingStrategy that accepts its group name, and
 * only non-empty groups are returned.
 */
package com.vaadin.copilot.plugins.propertypanel;

import com.vaadin.flow.component.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Holds no state but the immutable strategy list, and each create call builds fresh group objects,
 * so one instance can serve repeated calls.
 */
public class FlowComponentPropertyGroups {
    // Order values assigned to each property group.
    private static final int ORDER_GENERAL = 0;
    private static final int ORDER_FORM_LAYOUT_RESPONSIVE_STEPS = 1;
    private static final int ORDER_BEHAVIOR = 10;
    private static final int ORDER_VALIDATION = 25;
    private static final int ORDER_SIZE = 50;
    private static final int ORDER_OTHERS = 1000;

    /**
     * Each definition pairs a display name with the order value passed to ComponentPropertyGroup.
     * The name is also the key in create's group map and the string that strategies match against.
     */
    private static final GroupDefinition GENERAL_GROUP = new GroupDefinition("General", ORDER_GENERAL);
    private static final GroupDefinition FORM_LAYOUT_RESPONSIVE_STEPS_GROUP = new GroupDefinition(
            "Responsive Steps", ORDER_FORM_LAYOUT_RESPONSIVE_STEPS);
    private static final GroupDefinition BEHAVIOR_GROUP = new GroupDefinition("Behavior", ORDER_BEHAVIOR);
    private static final GroupDefinition VALIDATION_GROUP = new GroupDefinition("Validation", ORDER_VALIDATION);
    private static final GroupDefinition SIZE_GROUP = new GroupDefinition("Size", ORDER_SIZE);
    private static final GroupDefinition OTHERS_GROUP = new GroupDefinition("Others", ORDER_OTHERS);

    /**
     * List position is the sort rank inside the Validation group: required has index 0 and sorts
     * before errorMessage at index 3. The set copy below only answers membership.
     */
    private static final List<String> VALIDATION_PROPERTY_ORDER = List.of(
            PropertyNames.REQUIRED,
            PropertyNames.REQUIRED_INDICATOR_VISIBLE,
            PropertyNames.INVALID,
            PropertyNames.ERROR_MESSAGE,
            PropertyNames.PATTERN,
            PropertyNames.ALLOWED_CHAR_PATTERN,
            PropertyNames.MIN_LENGTH,
            PropertyNames.MAX_LENGTH,
            PropertyNames.MANUAL_VALIDATION);
    /**
     * Hash-based copy for the contains checks in create; the list above stays the source of
     * ordering.
     */
    private static final Set<String> VALIDATION_PROPERTIES = Set.copyOf(VALIDATION_PROPERTY_ORDER);

    private static final List<String> BEHAVIOR_PROPERTY_ORDER = List.of(
            PropertyNames.ENABLED,
            PropertyNames.VISIBLE,
            PropertyNames.READ_ONLY,
            PropertyNames.AUTOFOCUS,
            PropertyNames.TAB_INDEX);
    private static final Set<String> BEHAVIOR_PROPERTIES = Set.copyOf(BEHAVIOR_PROPERTY_ORDER);

    private static final List<String> SIZE_PROPERTY_ORDER = List.of(
            PropertyNames.WIDTH,
            PropertyNames.HEIGHT,
            PropertyNames.MIN_WIDTH,
            PropertyNames.MIN_HEIGHT,
            PropertyNames.MAX_WIDTH,
            PropertyNames.MAX_HEIGHT);
    private static final Set<String> SIZE_PROPERTIES = Set.copyOf(SIZE_PROPERTY_ORDER);
    /**
     * Names treated as General for every component type. This set is also the test for whether
     * General holds anything component-specific before Others is folded into it. Set.of rejects
     * duplicates at class initialization.
     */
    private static final Set<String> GLOBAL_GENERAL_PROPERTIES = Set.of(
            PropertyNames.CLASS_NAME,
            PropertyNames.THEME_NAME,
            PropertyNames.HELPER_TEXT,
            PropertyNames.VALUE_CHANGE_MODE);

    /**
     * A strategy for ordering property names inside a specific group.
     * <p>
     * Strategies have two parts:
     * <ul>
     *     <li>A predicate which matches group names this strategy applies to</li>
     *     <li>A function which creates the comparator used for sorting</li>
     * </ul>
     * <p>
     * The sorting function receives a map of property name to {@link ComponentProperty}, enabling property-aware
     * comparisons, for example sorting by user-facing label.
     */
    public static final class PropertyNameSortingStrategy {
        /**
         * Decides which group names this strategy handles; sortPropertyNames tests it against each
         * group's name.
         */
        private final Predicate<String> groupNameMatcher;
        /**
         * Builds a comparator from the name-to-property map. It may return null, and
         * buildComparator then falls back to plain String order.
         */
        private final Function<Map<String, ComponentProperty>, Comparator<String>> sortingFunction;

        private PropertyNameSortingStrategy(
                Predicate<String> groupNameMatcher,
                Function<Map<String, ComponentProperty>, Comparator<String>> sortingFunction) {
            this.groupNameMatcher = Objects.requireNonNull(groupNameMatcher);
            this.sortingFunction = Objects.requireNonNull(sortingFunction);
        }

        /**
         * Matches only the exact group name, case-sensitive, because it compares with
         * String.equals.
         */
        public static PropertyNameSortingStrategy forGroupName(
                String groupName,
                Function<Map<String, ComponentProperty>, Comparator<String>> sortingFunction) {
            return new PropertyNameSortingStrategy(groupName::equals, sortingFunction);
        }

        /**
         * Matches every group. Since strategies are tried in list order and the first match wins,
         * one of these must come after any group-specific ones.
         */
        public static PropertyNameSortingStrategy forAnyGroup(
                Function<Map<String, ComponentProperty>, Comparator<String>> sortingFunction) {
            return new PropertyNameSortingStrategy(groupName -> true, sortingFunction);
        }

        private boolean supports(String groupName) {
            return groupNameMatcher.test(groupName);
        }

        private Comparator<String> buildComparator(Map<String, ComponentProperty> propertiesByName) {
            // The function sees only a read-only view of the map. A null comparator falls back to
            // natural, case-sensitive String order.
            return Optional.ofNullable(sortingFunction.apply(Collections.unmodifiableMap(propertiesByName)))
                    .orElse(String::compareTo);
        }
    }

    /**
     * Property names as returned by ComponentProperty.getPropertyName. Every name set, order list
     * and per-class entry in this class is built from these.
     */
    private static final class PropertyNames {
        private static final String ALLOWED_CHAR_PATTERN = "allowedCharPattern";
        private static final String ALLOW_CUSTOM_VALUE = "allowCustomValue";
        private static final String ARIA_LABEL = "ariaLabel";
        private static final String AUTOFOCUS = "autofocus";
        private static final String AUTO_OPEN = "autoOpen";
        private static final String CLASS_NAME = "className";
        private static final String CLEAR_BUTTON_VISIBLE = "clearButtonVisible";
        private static final String DISABLE_ON_CLICK = "disableOnClick";
        private static final String ENABLED = "enabled";
        private static final String ERROR_MESSAGE = "errorMessage";
        private static final String HEIGHT = "height";
        private static final String HELPER_TEXT = "helperText";
        private static final String ICON = "icon";
        private static final String ICON_AFTER_TEXT = "iconAfterText";
        private static final String INVALID = "invalid";
        private static final String LABEL = "label";
        private static final String MANUAL_VALIDATION = "manualValidation";
        private static final String MAX_HEIGHT = "maxHeight";
        private static final String MAX_LENGTH = "maxLength";
        private static final String MAX_WIDTH = "maxWidth";
        private static final String MIN_HEIGHT = "minHeight";
        private static final String MIN_LENGTH = "minLength";
        private static final String MIN_WIDTH = "minWidth";
        private static final String PATTERN = "pattern";
        private static final String PLACEHOLDER = "placeholder";
        private static final String READ_ONLY = "readOnly";
        private static final String REQUIRED = "required";
        private static final String REQUIRED_INDICATOR_VISIBLE = "requiredIndicatorVisible";
        private static final String TAB_INDEX = "tabIndex";
        private static final String TEXT = "text";
        private static final String THEME_NAME = "themeName";
        private static final String VALUE = "value";
        private static final String VALUE_CHANGE_MODE = "valueChangeMode";
        private static final String VISIBLE = "visible";
        private static final String WHITE_SPACE = "whiteSpace";
        private static final String WIDTH = "width";
        private static final String FORM_LAYOUT_RESPONSIVE_STEPS = "responsiveSteps";
    }

    /**
     * General properties listed by component class name.
     * <p>
     * Keys are fully-qualified class names of each component type (e.g.
     * {@code com.vaadin.flow.component.textfield.TextField}) and values are property names that should be treated as
     * "general" properties for that component and its subclasses.
     */
    private static final Map<String, Set<String>> GENERAL_PROPERTIES_BY_COMPONENT = new LinkedHashMap<>();
    static {
        // Keys are class-name strings, compared against Class.getName while walking a component's
        // superclass chain, so a subclass of Button also picks up this set. Set.of fails on a
        // duplicate entry during class initialization.
        GENERAL_PROPERTIES_BY_COMPONENT.put(
                "com.vaadin.flow.component.button.Button",
                Set.of(PropertyNames.ICON_AFTER_TEXT,
                        PropertyNames.DISABLE_ON_CLICK,
                        PropertyNames.WHITE_SPACE,
                        PropertyNames.ICON,
                        PropertyNames.TEXT,
                        PropertyNames.ARIA_LABEL));
        GENERAL_PROPERTIES_BY_COMPONENT.put(
                "com.vaadin.flow.component.textfield.TextField",
                Set.of(PropertyNames.VALUE,
                        PropertyNames.PLACEHOLDER,
                        PropertyNames.CLEAR_BUTTON_VISIBLE,
                        PropertyNames.MAX_LENGTH,
                        PropertyNames.MIN_LENGTH,
                        PropertyNames.READ_ONLY,
                        PropertyNames.INVALID,
                        PropertyNames.LABEL,
                        PropertyNames.HELPER_TEXT));
        GENERAL_PROPERTIES_BY_COMPONENT.put(
                "com.vaadin.flow.component.textfield.TextArea",
                Set.of(PropertyNames.VALUE,
                        PropertyNames.PLACEHOLDER,
                        PropertyNames.MAX_LENGTH,
                        PropertyNames.MIN_LENGTH,
                        PropertyNames.READ_ONLY,
                        PropertyNames.INVALID,
                        PropertyNames.ERROR_MESSAGE,
                        PropertyNames.LABEL));
        GENERAL_PROPERTIES_BY_COMPONENT.put(
                "com.vaadin.flow.component.combobox.ComboBox",
                Set.of(PropertyNames.VALUE,
                        PropertyNames.PLACEHOLDER,
                        PropertyNames.ALLOW_CUSTOM_VALUE,
                        PropertyNames.AUTO_OPEN,
                        PropertyNames.CLEAR_BUTTON_VISIBLE,
                        PropertyNames.REQUIRED,
                        PropertyNames.LABEL));
    }

    /**
     * Tried in list order for every group. It is an immutable snapshot taken in the constructor.
     */
    private final List<PropertyNameSortingStrategy> propertyNameSortingStrategies;

    /**
     * Default strategies: Size, Validation and Behavior rank by their fixed order lists and break
     * ties by label. A final catch-all sorts General, Responsive Steps and Others by label, then
     * by name, both case-insensitively.
     */
    public FlowComponentPropertyGroups() {
        this(List.of(
                // Sort size properties by their fixed order.
                PropertyNameSortingStrategy.forGroupName(
                        SIZE_GROUP.groupName(),
                        propertiesByName -> Comparator.comparingInt(
                                        (String propertyName) -> getOrderedIndexOrMax(SIZE_PROPERTY_ORDER, propertyName))
                                .thenComparing(
                                        propertyName -> getSortablePropertyLabel(propertyName, propertiesByName),
                                        String.CASE_INSENSITIVE_ORDER)),
                // Keep validation properties in a logical fixed order before sorting other validation keys.
                PropertyNameSortingStrategy.forGroupName(
                        VALIDATION_GROUP.groupName(),
                        propertiesByName -> Comparator.comparingInt(
                                        (String propertyName) -> getOrderedIndexOrMax(VALIDATION_PROPERTY_ORDER,
                                                propertyName))
                                .thenComparing(
                                        propertyName -> getSortablePropertyLabel(propertyName, propertiesByName),
                                        String.CASE_INSENSITIVE_ORDER)),
                // Keep behavior properties in a logical fixed order before sorting other behavior keys.
                PropertyNameSortingStrategy.forGroupName(
                        BEHAVIOR_GROUP.groupName(),
                        propertiesByName -> Comparator.comparingInt(
                                        (String propertyName) -> getOrderedIndexOrMax(BEHAVIOR_PROPERTY_ORDER,
                                                propertyName))
                                .thenComparing(
                                        propertyName -> getSortablePropertyLabel(propertyName, propertiesByName),
                                        String.CASE_INSENSITIVE_ORDER)),
                // Default strategy for all remaining groups: alphabetical by user-facing label.
                PropertyNameSortingStrategy.forAnyGroup(
                        propertiesByName -> Comparator.comparing(
                                        (String propertyName) -> getSortablePropertyLabel(propertyName, propertiesByName),
                                        String.CASE_INSENSITIVE_ORDER)
                                .thenComparing(propertyName -> propertyName, String.CASE_INSENSITIVE_ORDER))));
    }

    /**
     * List.copyOf snapshots the list and throws NullPointerException on a null list or null
     * element. The given order is the order strategies are tried in, and a group with no matching
     * strategy keeps its assignment order.
     */
    public FlowComponentPropertyGroups(List<PropertyNameSortingStrategy> propertyNameSortingStrategies) {
        this.propertyNameSortingStrategies = List.copyOf(propertyNameSortingStrategies);
    }

    /**
     * ComponentPropertyGroup.propertyNames must return a mutable list, because names are added,
     * sorted and cleared in place. The result lists groups in definition order, without empty
     * ones.
     */
    public List<ComponentPropertyGroup> create(Component component, List<ComponentProperty> properties) {
        // Rules-based grouping: fixed property name sets plus general properties per component class.
        List<GroupDefinition> definitions = new ArrayList<>(List.of(
                GENERAL_GROUP,
                FORM_LAYOUT_RESPONSIVE_STEPS_GROUP,
                BEHAVIOR_GROUP,
                VALIDATION_GROUP,
                SIZE_GROUP,
                OTHERS_GROUP));

        // Uses the runtime class, so a subclass inherits the General sets registered for its
        // ancestors.
        Set<String> generalProperties = resolveGeneralProperties(
                component.getClass());

        // LinkedHashMap keeps definition order, which becomes the order of the returned list.
        Map<String, ComponentPropertyGroup> groups = new LinkedHashMap<>();
        for (GroupDefinition definition : definitions) {
            groups.put(definition.groupName(), new ComponentPropertyGroup(definition.groupName(), definition.order()));
        }

        // Records properties that already have a group so later passes skip them. Membership
        // depends on ComponentProperty's equals and hashCode.
        Set<ComponentProperty> assigned = new LinkedHashSet<>();

        // Assign in deterministic priority order so a property always lands in the most relevant group.
        ComponentPropertyGroup behaviorGroup = groups.get(BEHAVIOR_GROUP.groupName());
        // Behavior runs first, so readOnly, which is also in the TextField General set, ends up in
        // Behavior.
        for (ComponentProperty property : properties) {
            if (assigned.contains(property)) {
                continue;
            }
            if (BEHAVIOR_PROPERTIES.contains(property.getPropertyName())) {
                behaviorGroup.propertyNames().add(property.getPropertyName());
                assigned.add(property);
            }
        }

        // Validation runs before General. A TextField's maxLength and a ComboBox's required
        // therefore land in Validation even though their per-class General sets list them.
        ComponentPropertyGroup validationGroup = groups.get(VALIDATION_GROUP.groupName());
        for (ComponentProperty property : properties) {
            if (assigned.contains(property)) {
                continue;
            }
            if (VALIDATION_PROPERTIES.contains(property.getPropertyName())) {
                validationGroup.propertyNames().add(property.getPropertyName());
                assigned.add(property);
            }
        }

        ComponentPropertyGroup generalGroup = groups.get(GENERAL_GROUP.groupName());
        for (ComponentProperty property : properties) {
            if (assigned.contains(property)) {
                continue;
            }
            // Per-class names and global names both qualify: a TextField's placeholder, or any
            // component's className, lands here.
            if (generalProperties.contains(property.getPropertyName())
                    || GLOBAL_GENERAL_PROPERTIES.contains(property.getPropertyName())) {
                generalGroup.propertyNames().add(property.getPropertyName());
                assigned.add(property);
            }
        }

        // Size takes only width, height and their min and max variants left unclaimed by earlier
        // passes.
        ComponentPropertyGroup sizeGroup = groups.get(SIZE_GROUP.groupName());
        for (ComponentProperty property : properties) {
            if (assigned.contains(property)) {
                continue;
            }
            if (SIZE_PROPERTIES.contains(property.getPropertyName())) {
                sizeGroup.propertyNames().add(property.getPropertyName());
                assigned.add(property);
            }
        }

        ComponentPropertyGroup formLayoutGroup = groups.get(FORM_LAYOUT_RESPONSIVE_STEPS_GROUP.groupName());
        // Places only the first property named responsiveSteps. No earlier set contains that name,
        // so the earlier passes never claim it.
        properties.stream()
                .filter(property -> property.getPropertyName().equals(PropertyNames.FORM_LAYOUT_RESPONSIVE_STEPS))
                .findFirst()
                .ifPresent(responsiveStepsProperty -> {
                    formLayoutGroup.propertyNames().add(responsiveStepsProperty.getPropertyName());
                    assigned.add(responsiveStepsProperty);
                });

        // Everything not marked as assigned by an earlier pass falls into Others.
        ComponentPropertyGroup othersGroup = groups.get(OTHERS_GROUP.groupName());
        for (ComponentProperty property : properties) {
            if (!assigned.contains(property)) {
                othersGroup.propertyNames().add(property.getPropertyName());
            }
        }

        // Runs before sorting, so names moved into General are ordered by General's strategy.
        moveOthersToGeneralIfGeneralContainsOnlyGlobalProperties(generalGroup, othersGroup);
        sortPropertyNames(groups.values(), properties);

        // Drops groups left empty, including Others after its names were moved into General.
        return groups.values().stream()
                .filter(group -> !group.propertyNames().isEmpty())
                .toList();
    }

    /**
     * Moves "Others" properties into "General" when General contains only global properties.
     * <p>
     * Example:
     * <ul>
     *     <li>Unknown component has only className and themeName</li>
     *     <li>After general-property classification, General contains both properties from global list</li>
     *     <li>Property "expanded" ends up in Others</li>
     *     <li>This method moves "expanded" to General</li>
     * </ul>
     * @param generalGroup
     *         the General property group to check and potentially expand with properties from Others
     * @param othersGroup
     *         the Others property group containing unassigned properties that may be relocated
     */
    private static void moveOthersToGeneralIfGeneralContainsOnlyGlobalProperties(
            ComponentPropertyGroup generalGroup,
            ComponentPropertyGroup othersGroup) {

        // Check if General contains only GLOBAL_GENERAL_PROPERTIES
        boolean generalContainsOnlyGlobal = GLOBAL_GENERAL_PROPERTIES.containsAll(generalGroup.propertyNames());

        // Move "Others" to General if condition is met
        if (generalContainsOnlyGlobal) {
            // containsAll is true for an empty collection, so a component with no General
            // properties at all also has Others moved. A component exposing only expanded
            // therefore shows it under General.
            generalGroup.propertyNames().addAll(othersGroup.propertyNames());
            // Clearing leaves Others empty, so create filters it out of the result.
            othersGroup.propertyNames().clear();
        }
    }

    /**
     * Sorts each group's property names in place using the first matching {@link PropertyNameSortingStrategy} for the
     * group name.
     *
     * @param groups
     *         groups to sort
     * @param properties
     *         all component properties used for strategy-based comparators
     */
    private void sortPropertyNames(Iterable<ComponentPropertyGroup> groups, List<ComponentProperty> properties) {
        // Built once per create call and shared by every group's comparator.
        Map<String, ComponentProperty> propertiesByName = new LinkedHashMap<>();
        for (ComponentProperty property : properties) {
            // putIfAbsent keeps the first property for a repeated name, so that property's label
            // is the one used for sorting.
            propertiesByName.putIfAbsent(property.getPropertyName(), property);
        }

        for (ComponentPropertyGroup group : groups) {
            List<String> propertyNames = group.propertyNames();

            // The first strategy whose predicate accepts the group name wins. Specific strategies
            // must therefore precede any forAnyGroup one.
            Optional<PropertyNameSortingStrategy> strategy = propertyNameSortingStrategies.stream()
                    .filter(candidate -> candidate.supports(group.groupName()))
                    .findFirst();

            // Without a matching strategy, the group keeps the order in which its names were
            // assigned.
            if (strategy.isEmpty()) {
                continue;
            }

            Comparator<String> comparator = strategy.get().buildComparator(propertiesByName);
            // List.sort is stable, so names the comparator ranks equal keep their assignment
            // order.
            propertyNames.sort(comparator);
        }
    }

    private static String getSortablePropertyLabel(
            String propertyName,
            Map<String, ComponentProperty> propertiesByName) {
        // Falls back to the raw property name when no property has that name, when its label is
        // null (Optional.map then yields empty), or when the label is blank. A minWidth whose
        // label is only spaces sorts as minWidth.
        return Optional.ofNullable(propertiesByName.get(propertyName))
                .map(ComponentProperty::getLabel)
                .filter(label -> !label.isBlank())
                .orElse(propertyName);
    }

    /**
     * Maps a name to its rank in the order list, or to Integer.MAX_VALUE when absent, so unlisted
     * names sort after all listed ones and then by label. In Validation, required ranks 0,
     * errorMessage ranks 3, and a name missing from the list sorts after both.
     */
    private static int getOrderedIndexOrMax(List<String> orderedProperties, String propertyName) {
        int index = orderedProperties.indexOf(propertyName);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Unions the General sets of the class and all its superclasses. A class with no registered
     * ancestor yields an empty set, which leaves only the global General names.
     */
    private Set<String> resolveGeneralProperties(Class<?> componentClass) {
        Set<String> resolved = new HashSet<>();
        // getSuperclass returns null past Object, and also for interfaces and primitives, which
        // ends the walk.
        for (Class<?> current = componentClass; current != null; current = current.getSuperclass()) {
            Set<String> properties = GENERAL_PROPERTIES_BY_COMPONENT.get(current.getName());
            if (properties != null) {
                resolved.addAll(properties);
            }
        }
        return resolved;
    }

    /**
     * Immutable pair of name and order, used only to seed the group map at the start of create.
     */
    private record GroupDefinition(String groupName, int order) {
    }
}
