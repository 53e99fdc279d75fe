package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.flow.component.Component;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * How a setter is written in Kotlin: as a call to the setter, or as an
 * assignment to its property.
 *
 * @param propertyAccess
 *            {@code true} for property access, {@code false} for a setter
 *            call
 * @param name
 *            the property name ({@code isPlaying}, {@code imageAlignMode})
 *            for property access, otherwise the setter name
 */
record KotlinPropertyForm(boolean propertyAccess, String name) {

    private static final String SETTER_PREFIX = "set";

    /**
     * Decides how a setter is written, e.g. {@code setText} as the property
     * {@code text} when there is a {@code getText()}, and {@code setPlaying}
     * as {@code isPlaying} when there is an {@code isPlaying()}.
     * <p>
     * Property access requires a setter overload, selected by the proposed
     * {@code value}, and a getter returning the same type.
     *
     * @param componentType
     *            the component's runtime type
     * @param setterName
     *            the setter name
     * @param value
     *            the proposed value the setter overload is selected with
     * @return the property form, or the call form when any step fails
     */
    static KotlinPropertyForm forSetter(
            Class<? extends Component> componentType, String setterName,
            Object value) {
        KotlinPropertyForm callForm =
                new KotlinPropertyForm(false, setterName);
        // A name of just "set" has no property base.
        if (!setterName.startsWith(SETTER_PREFIX)
                || setterName.length() == SETTER_PREFIX.length()) {
            return callForm;
        }
        Optional<Method> setter =
                setterAccepting(componentType, setterName, value);
        if (setter.isEmpty()) {
            return callForm;
        }
        String base = setterName.substring(SETTER_PREFIX.length());
        // The getter must return exactly this parameter type. An assignable type is not enough.
        Class<?> valueType = setter.get().getParameterTypes()[0];
        // The is form is checked first. For example, setPlaying with a matching isPlaying()
        // becomes the property isPlaying, because Kotlin keeps the is prefix.
        if (hasGetterReturning(componentType, "is" + base, valueType)) {
            return new KotlinPropertyForm(true, "is" + base);
        }
        if (hasGetterReturning(componentType, "get" + base, valueType)) {
            // For example, setText with getText() becomes the property text.
            return new KotlinPropertyForm(true, decapitalise(base));
        }
        return callForm;
    }

    /**
     * The setter overload a write of {@code value} calls: the only
     * one-argument void method of that name, else the first one that
     * {@link #accepts} the value.
     */
    private static Optional<Method> setterAccepting(
            Class<? extends Component> componentType, String setterName,
            Object value) {
        List<Method> candidates =
                Arrays.stream(componentType.getMethods())
                        .filter(method -> method.getName().equals(setterName))
                        .filter(method -> method.getParameterCount() == 1)
                        .filter(method -> method
                                .getReturnType() == void.class)
                        .toList();
        // A single overload is used whatever the value, including null.
        if (candidates.size() == 1) {
            return Optional.of(candidates.get(0));
        }
        // getMethods order is unspecified by the JDK, so when several overloads accept the value,
        // which one is picked is not fixed.
        return candidates.stream().filter(
                method -> accepts(method.getParameterTypes()[0], value))
                .findFirst();
    }

    private static boolean hasGetterReturning(
            Class<? extends Component> componentType, String getterName,
            Class<?> returnType) {
        return Arrays.stream(componentType.getMethods())
                .filter(method -> method.getName().equals(getterName))
                .filter(method -> method.getParameterCount() == 0)
                .anyMatch(method -> method.getReturnType() == returnType);
    }

    private static boolean accepts(Class<?> parameterType, Object value) {
        // A null value selects no overload among several, which falls back to the call form.
        if (value == null) {
            return false;
        }
        if (parameterType.isPrimitive()) {
            // A primitive parameter needs the exact wrapper, with no widening, so an Integer does
            // not match a long parameter.
            return wrapperOf(parameterType) == value.getClass();
        }
        return parameterType.isInstance(value);
    }

    private static Class<?> wrapperOf(Class<?> primitive) {
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        if (primitive == float.class) {
            return Float.class;
        }
        if (primitive == short.class) {
            return Short.class;
        }
        if (primitive == byte.class) {
            return Byte.class;
        }
        if (primitive == char.class) {
            return Character.class;
        }
        return primitive;
    }

    /**
     * Lower-cases the leading run of upper-case letters, as Kotlin names a synthetic property,
     * except its last letter when more follows it.
     */
    private static String decapitalise(String base) {
        // For example, setURL with getURL gives url, URLPath gives urlPath, and a one-letter base
        // X gives x.
        int upper = 0;
        while (upper < base.length() && Character.isUpperCase(base.charAt(upper))) {
            upper++;
        }
        if (upper > 1 && upper < base.length()) {
            upper--;
        }
        return base.substring(0, upper).toLowerCase(Locale.ROOT) + base.substring(upper);
    }
}
