package com.vaadin.copilot.rewriter;

import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the byte code of component constructors to find out what they do with their parameters.
 * <p>
 * A constructor such as {@code Button(String text) { this(); setText(text); }} maps parameter 0 to {@code setText},
 * so a rewriter can edit the constructor argument when the {@code text} property changes, or turn the argument into a
 * setter call. Only parameters that are passed unchanged as the single argument of a method called on {@code this}
 * are mapped; parameters passed on to another constructor of the same class ({@code this(...)}) are followed. Component
 * parameters are not mapped, they are children rather than properties.
 */
public final class ConstructorAnalyzer {

    private static final ConstructorAnalyzer INSTANCE = new ConstructorAnalyzer();

    /** Marks a stack value that is not a parameter of the analyzed constructor. */
    private static final int OTHER = -1;
    /** Marks the {@code this} reference on the stack. */
    private static final int THIS = -2;

    private final Map<Constructor<?>, Analysis> cache = new ConcurrentHashMap<>();

    private ConstructorAnalyzer() {
    }

    /** The shared analyzer; results are cached per constructor. */
    public static ConstructorAnalyzer get() {
        return INSTANCE;
    }

    /**
     * Maps constructor parameter indexes to the name of the method (typically a setter) that the parameter is passed
     * to, e.g. {@code {0=setText}} for {@code Button(String)}.
     *
     * @param constructor the constructor to analyze
     * @return the mappings, empty when nothing could be mapped or the byte code is not available
     */
    public Map<Integer, String> getMappings(Constructor<?> constructor) {
        return new LinkedHashMap<>(analyze(constructor).mappings);
    }

    /**
     * The names of the methods that the constructor calls, including those called in the constructors of the same
     * class that it delegates to and in the constructors of component superclasses that it calls.
     *
     * @param constructor the constructor to analyze
     * @return the method names in call order, empty when the byte code is not available
     */
    public List<String> getMethodCallsInConstructor(Constructor<?> constructor) {
        return new ArrayList<>(analyze(constructor).methodCalls);
    }

    private Analysis analyze(Constructor<?> constructor) {
        return cache.computeIfAbsent(constructor, this::doAnalyze);
    }

    private Analysis doAnalyze(Constructor<?> constructor) {
        Class<?> declaringClass = constructor.getDeclaringClass();
        String descriptor = Type.getConstructorDescriptor(constructor);
        Map<String, RawConstructor> rawConstructors = readConstructors(declaringClass);
        RawConstructor raw = rawConstructors.get(descriptor);
        Analysis analysis = new Analysis();
        if (raw == null) {
            return analysis;
        }
        collect(raw, rawConstructors, declaringClass, identity(raw.parameterCount), analysis);

        // Component parameters are children, not properties
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        analysis.mappings.keySet()
                .removeIf(index -> JavaRewriterUtil.isComponentOrComponentArray(parameterTypes[index]));
        return analysis;
    }

    private static int[] identity(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Adds the calls of {@code raw} to the analysis. {@code parameterMapping[i]} is the parameter index of the
     * analyzed constructor that parameter {@code i} of {@code raw} receives, or {@link #OTHER}.
     */
    private void collect(RawConstructor raw, Map<String, RawConstructor> all, Class<?> declaringClass,
            int[] parameterMapping, Analysis analysis) {
        for (RawCall call : raw.calls) {
            Class<?> superclass = declaringClass.getSuperclass();
            if (call.name.equals("<init>") && !call.sameClass && call.onThis && superclass != null
                    && Component.class.isAssignableFrom(superclass)) {
                // The calls of a component superclass constructor run on this component too; its parameters are
                // not followed, so they give no mappings
                Map<String, RawConstructor> superConstructors = readConstructors(superclass);
                RawConstructor superConstructor = superConstructors.get(call.descriptor);
                if (superConstructor != null) {
                    int[] noMapping = new int[superConstructor.parameterCount];
                    Arrays.fill(noMapping, OTHER);
                    collect(superConstructor, superConstructors, superclass, noMapping, analysis);
                }
                continue;
            }
            if (call.name.equals("<init>")) {
                RawConstructor delegate = call.sameClass ? all.get(call.descriptor) : null;
                if (delegate != null) {
                    int[] delegateMapping = new int[delegate.parameterCount];
                    for (int i = 0; i < delegateMapping.length; i++) {
                        int source = i < call.arguments.length ? call.arguments[i] : OTHER;
                        delegateMapping[i] = source >= 0 ? parameterMapping[source] : OTHER;
                    }
                    collect(delegate, all, declaringClass, delegateMapping, analysis);
                }
                continue;
            }
            analysis.methodCalls.add(call.name);
            if (call.onThis && call.arguments.length == 1) {
                int parameter = call.arguments[0];
                if (parameter >= 0 && parameterMapping[parameter] >= 0) {
                    analysis.mappings.putIfAbsent(parameterMapping[parameter], call.name);
                }
            }
        }
    }

    private Map<String, RawConstructor> readConstructors(Class<?> clazz) {
        Map<String, RawConstructor> result = new HashMap<>();
        String resource = clazz.getName().replace('.', '/') + ".class";
        try (InputStream stream = clazz.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) {
                getLogger().debug("No byte code found for {}", clazz.getName());
                return result;
            }
            String internalName = Type.getInternalName(clazz);
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                        String[] exceptions) {
                    if (!name.equals("<init>")) {
                        return null;
                    }
                    RawConstructor raw = new RawConstructor(Type.getArgumentTypes(descriptor));
                    result.put(descriptor, raw);
                    return new CallCollector(raw, internalName);
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException | RuntimeException e) {
            getLogger().debug("Unable to read the byte code of {}", clazz.getName(), e);
        }
        return result;
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(ConstructorAnalyzer.class);
    }

    private static final class Analysis {
        private final Map<Integer, String> mappings = new LinkedHashMap<>();
        private final List<String> methodCalls = new ArrayList<>();
    }

    private record RawCall(String name, String descriptor, boolean sameClass, boolean onThis, int[] arguments) {
    }

    private static final class RawConstructor {
        private final int parameterCount;
        /** Local variable slot to parameter index. */
        private final Map<Integer, Integer> slots = new HashMap<>();
        private final List<RawCall> calls = new ArrayList<>();

        private RawConstructor(Type[] parameterTypes) {
            parameterCount = parameterTypes.length;
            int slot = 1;
            for (int i = 0; i < parameterTypes.length; i++) {
                slots.put(slot, i);
                slot += parameterTypes[i].getSize();
            }
        }
    }

    /**
     * Follows the values pushed since the last call well enough to see which parameters are passed directly to a
     * call: loads of {@code this} and of parameters are tracked, any other instruction pushes an unknown value.
     */
    private static final class CallCollector extends MethodVisitor {
        private final RawConstructor raw;
        private final String ownerInternalName;
        private final List<Integer> stack = new ArrayList<>();

        private CallCollector(RawConstructor raw, String ownerInternalName) {
            super(Opcodes.ASM9);
            this.raw = raw;
            this.ownerInternalName = ownerInternalName;
        }

        private void other() {
            stack.add(OTHER);
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            if (opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE) {
                // A parameter overwritten or copied to a local is no longer followed
                stack.clear();
                raw.slots.remove(varIndex);
                return;
            }
            if (opcode == Opcodes.ALOAD && varIndex == 0) {
                stack.add(THIS);
            } else {
                stack.add(raw.slots.getOrDefault(varIndex, OTHER));
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (opcode != Opcodes.CHECKCAST) {
                other();
            }
        }

        @Override
        public void visitInsn(int opcode) {
            other();
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            other();
        }

        @Override
        public void visitLdcInsn(Object value) {
            other();
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            other();
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            stack.clear();
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                Object... bootstrapMethodArguments) {
            other();
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            int argumentCount = Type.getArgumentTypes(descriptor).length;
            int[] arguments = new int[argumentCount];
            boolean known = stack.size() >= argumentCount;
            for (int i = 0; i < argumentCount; i++) {
                arguments[i] = known ? stack.get(stack.size() - argumentCount + i) : OTHER;
            }
            boolean onThis = false;
            if (opcode != Opcodes.INVOKESTATIC) {
                int receiverIndex = stack.size() - argumentCount - 1;
                onThis = receiverIndex >= 0 && stack.get(receiverIndex) == THIS;
            }
            raw.calls.add(new RawCall(name, descriptor, owner.equals(ownerInternalName), onThis, arguments));
            stack.clear();
            if (Type.getReturnType(descriptor) != Type.VOID_TYPE) {
                other();
            }
        }
    }
}
