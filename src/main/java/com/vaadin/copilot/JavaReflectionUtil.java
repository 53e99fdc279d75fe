package com.vaadin.copilot;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers for classes of the running application.
 */
public class JavaReflectionUtil {

    /**
     * A type as seen in a method signature, e.g. java.util.List with the type parameter com.example.Person.
     *
     * @param typeName
     *            the type name, e.g. "java.util.List" or "java.lang.String[]" for an array
     * @param typeParameters
     *            the type arguments, empty if there are none
     * @param isArray
     *            whether the type is an array
     * @param isVarArgs
     *            whether the type is the variable arity parameter of a method
     */
    public record TypeInfo(String typeName, List<TypeInfo> typeParameters, boolean isArray, boolean isVarArgs) {
    }

    /**
     * A method parameter: its name and its type.
     */
    public record ParameterTypeInfo(String name, TypeInfo type) {
    }

    private JavaReflectionUtil() {
        // Only static helpers
    }

    /**
     * Loads a class of the application. A nested class may be given with a dot, e.g. "com.example.Outer.Inner";
     * primitive names and array names ending in {@code []} work too, and type arguments are ignored.
     *
     * @param className
     *            the fully qualified class name
     * @return the class
     * @throws IllegalArgumentException
     *             if the class cannot be loaded
     */
    public static Class<?> getClass(String className) {
        String name = className.trim();
        int genericsStart = name.indexOf('<');
        if (genericsStart != -1) {
            name = name.substring(0, genericsStart);
        }
        if (name.endsWith("[]")) {
            return Array.newInstance(getClass(name.substring(0, name.length() - 2)), 0).getClass();
        }
        Class<?> primitive = switch (name) {
        case "int" -> int.class;
        case "long" -> long.class;
        case "double" -> double.class;
        case "float" -> float.class;
        case "boolean" -> boolean.class;
        case "char" -> char.class;
        case "short" -> short.class;
        case "byte" -> byte.class;
        case "void" -> void.class;
        default -> null;
        };
        if (primitive != null) {
            return primitive;
        }
        List<ClassLoader> classLoaders = new ArrayList<>();
        if (Thread.currentThread().getContextClassLoader() != null) {
            classLoaders.add(Thread.currentThread().getContextClassLoader());
        }
        classLoaders.add(JavaReflectionUtil.class.getClassLoader());
        String candidate = name;
        while (true) {
            for (ClassLoader classLoader : classLoaders) {
                try {
                    return Class.forName(candidate, false, classLoader);
                } catch (ClassNotFoundException | LinkageError e) {
                    // try the next class loader or nested class name
                }
            }
            int lastDot = candidate.lastIndexOf('.');
            if (lastDot == -1) {
                throw new IllegalArgumentException("Unable to find the class " + className);
            }
            candidate = candidate.substring(0, lastDot) + '$' + candidate.substring(lastDot + 1);
        }
    }

    /**
     * Returns the parameter types of every public method with the given name, one list per overload.
     *
     * @param clazz
     *            the class to look in
     * @param methodName
     *            the method name
     * @return the parameter lists, empty if there is no such method
     */
    public static List<List<ParameterTypeInfo>> getAllMethodParameterTypes(Class<?> clazz, String methodName) {
        return Arrays.stream(clazz.getMethods()).filter(method -> method.getName().equals(methodName))
                .map(JavaReflectionUtil::getParameterTypes).toList();
    }

    /**
     * Returns whether the argument at the given position of a call to the named method can take several values, i.e.
     * an overload of the method has an array or variable arity parameter at that position (a variable arity
     * parameter covers every later position too).
     *
     * @param className
     *            the class that has the method
     * @param methodName
     *            the method name
     * @param argumentIndex
     *            the 0-based argument position
     * @return true if an array can be given at that position
     */
    public static boolean isArrayArgument(String className, String methodName, int argumentIndex) {
        for (List<ParameterTypeInfo> parameters : getAllMethodParameterTypes(getClass(className), methodName)) {
            if (argumentIndex < parameters.size() && parameters.get(argumentIndex).type().isArray()) {
                return true;
            }
            if (!parameters.isEmpty() && argumentIndex >= parameters.size() - 1
                    && parameters.get(parameters.size() - 1).type().isVarArgs()) {
                return true;
            }
        }
        return false;
    }

    private static List<ParameterTypeInfo> getParameterTypes(Method method) {
        Parameter[] parameters = method.getParameters();
        Type[] genericTypes = method.getGenericParameterTypes();
        // Synthetic parameters make the generic list shorter; the erased types are used then
        boolean useGeneric = genericTypes.length == parameters.length;
        return Arrays.stream(parameters).map(parameter -> {
            int index = Arrays.asList(parameters).indexOf(parameter);
            Type type = useGeneric ? genericTypes[index] : parameter.getType();
            return new ParameterTypeInfo(parameter.getName(), toTypeInfo(type, parameter.isVarArgs()));
        }).toList();
    }

    private static TypeInfo toTypeInfo(Type type, boolean varArgs) {
        if (type instanceof ParameterizedType parameterizedType) {
            List<TypeInfo> typeParameters = Arrays.stream(parameterizedType.getActualTypeArguments())
                    .map(typeArgument -> toTypeInfo(typeArgument, false)).toList();
            return new TypeInfo(parameterizedType.getRawType().getTypeName(), typeParameters, false, varArgs);
        }
        if (type instanceof Class<?> clazz) {
            return new TypeInfo(clazz.getTypeName(), List.of(), clazz.isArray(), varArgs);
        }
        // Type variables, wildcards and generic arrays are named as written in the signature
        return new TypeInfo(type.getTypeName(), List.of(), type instanceof GenericArrayType, varArgs);
    }
}
