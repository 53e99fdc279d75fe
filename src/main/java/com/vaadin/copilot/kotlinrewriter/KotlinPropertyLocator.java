package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.component.Component;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtNamedDeclarationStub;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;

/**
 * Where a literal Copilot can drive a property is written, in a Kotlin builder.
 */
final class KotlinPropertyLocator {

    /**
     * Builder calls that run their lambda against the receiver, introducing it
     * implicitly: inside {@code apply} and {@code run}, an unqualified
     * {@code setText(...)} is a method on the component.
     */
    private static final Set<String> IMPLICIT_RECEIVER_SCOPE_FUNCTIONS = Set.of("apply", "run");

    /**
     * Builder calls that hand the receiver to the lambda as a parameter, {@code it}
     * unless the call names another. An unqualified {@code setText(...)} here is
     * not addressed to the component.
     */
    private static final Set<String> ARGUMENT_SCOPE_FUNCTIONS = Set.of("also", "let");

    /**
     * The site where {@code propertyName} on {@code component} is last written,
     * among property assignments, setter calls and the scope function's lambda,
     * falling back to a constructor argument.
     *
     * @param component
     *            the component
     * @param propertyName
     *            the Copilot property name
     * @return the driving site, or an empty optional when none is found
     */
    Optional<KotlinPropertySite> locate(KotlinComponentInfo component, String propertyName) {
        // Computed once and shared by every site below, so a builder write and a constructor
        // argument report the same value type.
        Class<?> declaredType = declaredValueType(component.type(), propertyName);

        // A write in the builder wins over the constructor argument, since it runs later and
        // overrides it; the constructor is only consulted when no such write exists.
        return locateIn(component.scope(), component.createCall(), component.type(), component.variableName(),
                propertyName, declaredType, component)
                .or(() -> constructorArgument(component.createCall(), component.type(), propertyName, declaredType));
    }

    /**
     * The value type the setter of {@code propertyName} accepts: its only parameter
     * type when all its one-argument overloads share one, else the only enum among
     * them, else {@code null}.
     *
     * @param componentType
     *            the component class
     * @param propertyName
     *            the Copilot property name
     * @return the parameter type, or null when it cannot be decided
     */
    private static Class<?> declaredValueType(Class<? extends Component> componentType, String propertyName) {
        String setterName = setterNameFor(componentType, propertyName);

        // Only one-argument public setters, inherited ones included; distinct folds overloads that
        // repeat the same parameter type into one entry.
        List<Class<?>> types = Arrays.stream(componentType.getMethods())
                .filter(m -> m.getName().equals(setterName)).filter(m -> m.getParameterCount() == 1)
                .map(m -> m.getParameterTypes()[0]).distinct().toList();

        // A setter overloaded for String and for one enum resolves to the enum. Two enums, or no
        // setter at all, give null.
        if (types.size() == 1) {
            return types.get(0);
        }
        List<Class<?>> enums = types.stream().filter(Class::isEnum).toList();
        return enums.size() == 1 ? enums.get(0) : null;
    }

    /**
     * The constructor argument a literal can grow into, when the property came in
     * through a constructor: directly for a named argument, or on the one parameter
     * the setter maps to.
     */
    private Optional<KotlinPropertySite> constructorArgument(KtCallExpression createCall,
            Class<? extends Component> componentType, String propertyName, Class<?> declaredType) {
        if (createCall == null) {
            return Optional.empty();
        }

        String setterName = setterNameFor(componentType, propertyName);
        // Named arguments are dropped here, so position i refers to the i-th unnamed argument.
        List<KtValueArgument> arguments = positionalArguments(createCall);

        // A named argument carries the Kotlin parameter name, so it is matched against
        // propertyName itself, not the setter name, and takes precedence over positional matching.
        for (KtValueArgument argument : createCall.getValueArguments()) {
            if (argument.getArgumentName() != null) {
                String name = argument.getArgumentName().getAsName().asString();
                if (name.equals(propertyName) && argument.getArgumentExpression() != null) {
                    return site(KotlinPropertySite.Form.CONSTRUCTOR_ARGUMENT, argument.getArgumentExpression(),
                            declaredType);
                }
            }
        }

        // Without a single unambiguous constructor, no positional argument is reported, even when
        // one looks right.
        return matchingConstructor(componentType, arguments).flatMap(constructor -> {
            for (int i = 0; i < constructor.getParameterCount() && i < arguments.size(); i++) {
                if (setterName.equals(JavaRewriterUtil.getMappedProperty(constructor, i))) {
                    // Only here can acceptsNull be false: a primitive constructor parameter cannot
                    // take null, so the site must not offer it.
                    return site(KotlinPropertySite.Form.CONSTRUCTOR_ARGUMENT, arguments.get(i).getArgumentExpression(),
                            !constructor.getParameterTypes()[i].isPrimitive(), constructor.getParameterTypes()[i]);
                }
            }
            return Optional.empty();
        });
    }

    private static Optional<KotlinPropertySite> site(KotlinPropertySite.Form form, KtExpression value,
            Class<?> valueType) {
        // Assignments, setter calls and named arguments are treated as accepting null.
        return site(form, value, true, valueType);
    }

    private static Optional<KotlinPropertySite> site(KotlinPropertySite.Form form, KtExpression value,
            boolean acceptsNull, Class<?> valueType) {
        // An argument without an expression yields no site instead of one with a null value.
        return value == null ? Optional.empty()
                : Optional.of(new KotlinPropertySite(form, value, acceptsNull, valueType));
    }

    /**
     * The one constructor offering this many parameters whose types the call's
     * literals fit, or empty when the choice is ambiguous or none fits.
     */
    private Optional<Constructor<?>> matchingConstructor(Class<? extends Component> componentType,
            List<KtValueArgument> arguments) {
        // Only public constructors are considered, and only those whose parameter count equals the
        // number of positional arguments.
        List<Constructor<?>> candidates = Arrays.stream(componentType.getConstructors())
                .filter(c -> c.getParameterCount() == arguments.size()).filter(c -> acceptsAll(c, arguments)).toList();

        // Zero or several candidates both give empty. With a non-literal argument, a (String) and
        // an (Icon) constructor both fit, so nothing is chosen.
        return candidates.size() == 1 ? Optional.of(candidates.get(0)) : Optional.empty();
    }

    private boolean acceptsAll(Constructor<?> constructor, List<KtValueArgument> arguments) {
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            KtExpression argument = arguments.get(i).getArgumentExpression();
            // Non-literal arguments fit any parameter; only literals can rule a constructor out.
            if (isLiteral(argument) && !accepts(parameters[i], KotlinLiterals.valueOf(argument))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only literals vote. A name or an expression has type information we do not read,
     * and pretending it fits one overload over the others picks on hope.
     */
    private static boolean isLiteral(KtExpression argument) {
        return argument instanceof KtStringTemplateExpression || argument instanceof KtConstantExpression;
    }

    private boolean accepts(Class<?> parameter, Object literal) {
        // A string literal fits String, CharSequence and Object, and nothing else.
        if (literal instanceof String) {
            return parameter == String.class || parameter == CharSequence.class || parameter == Object.class;
        }
        if (literal instanceof Boolean) {
            return parameter == boolean.class || parameter == Boolean.class || parameter == Object.class;
        }
        // Any numeric literal fits every numeric primitive and Number subtype, with no range
        // check: 300 is accepted for a byte parameter.
        if (literal instanceof Number) {
            return (parameter.isPrimitive() && parameter != boolean.class && parameter != char.class)
                    || Number.class.isAssignableFrom(parameter) || parameter == Object.class;
        }
        if (literal instanceof Character) {
            return parameter == char.class || parameter == Character.class || parameter == Object.class;
        }
        // Any other literal value fits every parameter.
        return true;
    }

    private List<KtValueArgument> positionalArguments(KtCallExpression createCall) {
        return createCall.getValueArguments().stream().filter(KtValueArgument.class::isInstance)
                .map(KtValueArgument.class::cast).filter(a -> a.getArgumentName() == null).toList();
    }

    /**
     * Package-visible so callers outside this class derive the same setter name.
     */
    static String setterNameFor(Class<? extends Component> componentType, String propertyName) {
        // Prefer the setter the component declares; fall back to the bean convention.
        String resolved = JavaRewriterUtil.getSetterName(propertyName, componentType, false);
        if (resolved != null) {
            return resolved;
        }
        // With no declared setter, "label" becomes "setLabel".
        return "set" + capitalise(propertyName);
    }

    /**
     * Whether code only ever runs while the component is being built: every
     * enclosing lambda either contains the creation call or is the body of the scope
     * function applied to it. Anything else, such as a listener, runs later and is
     * not this component's builder configuration.
     *
     * @param element
     *            the code to test
     * @param createCall
     *            the call that creates the component; when null, only code outside
     *            any lambda qualifies
     * @return true when the code runs while the component is built
     */
    static boolean runsWhileBuilding(PsiElement element, KtCallExpression createCall) {
        // Strict lookup, so an element that is itself a lambda is judged by the lambdas around it.
        KtLambdaExpression lambda = PsiTreeUtil.getParentOfType(element, KtLambdaExpression.class, true);

        while (lambda != null) {
            // Without a creation call, being inside any lambda disqualifies the code.
            if (createCall == null) {
                return false;
            }

            // A lambda qualifies when the component is built inside it, or when it is the scope
            // function's body on the creation call.
            boolean immediate = PsiTreeUtil.isAncestor(lambda, createCall, false)
                    || scopeFunctionReceiverIs(lambda, createCall);
            if (!immediate) {
                return false;
            }
            // Every enclosing lambda, up to the outermost, must qualify; one foreign lambda, such
            // as a listener, excludes the code.
            lambda = PsiTreeUtil.getParentOfType(lambda, KtLambdaExpression.class, true);
        }
        return true;
    }

    private static boolean scopeFunctionReceiverIs(KtLambdaExpression lambda, KtCallExpression createCall) {
        // Compared by identity: only that exact lambda body counts.
        return scopeFunctionOn(createCall).filter(applied -> applied.body() == lambda.getBodyExpression()).isPresent();
    }

    /**
     * The last write of the property among assignments, setter calls and the scope
     * function's lambda.
     */
    private Optional<KotlinPropertySite> locateIn(PsiElement scope, KtCallExpression createCall,
            Class<? extends Component> componentType, String variableName, String propertyName, Class<?> declaredType,
            KotlinComponentInfo component) {
        // Each source already holds its own last write. The overall winner is the one with the
        // highest text offset, so a later setter call beats an earlier assignment regardless of
        // kind.
        return Stream.<Optional<KotlinPropertySite>> of(
                findAssignedValue(scope, createCall, variableName, propertyName, component)
                        .flatMap(value -> site(KotlinPropertySite.Form.PROPERTY_ASSIGNMENT, value, declaredType)),
                findSetterArgument(scope, createCall, componentType, variableName, propertyName, component)
                        .flatMap(value -> site(KotlinPropertySite.Form.SETTER_CALL, value, declaredType)),
                inScopeFunction(createCall, componentType, propertyName, declaredType, component))
                .flatMap(Optional::stream).max(Comparator.comparingInt(site -> site.value().getTextOffset()));
    }

    /**
     * A scope function's lambda body, and the name its receiver is passed under, or
     * null when the receiver is implicit.
     */
    record ScopeFunction(KtBlockExpression body, String receiverName) {
    }

    /**
     * The scope function the creation call hands its result to: an {@code apply},
     * {@code run}, {@code also} or {@code let} called directly on it, so its lambda
     * runs against that component.
     *
     * @param createCall
     *            the call that creates the component
     * @return its lambda body, and the name its receiver travels under
     */
    static Optional<ScopeFunction> scopeFunctionOn(KtCallExpression createCall) {
        if (createCall == null) {
            return Optional.empty();
        }
        // Only a scope function called directly on the creation call counts. In Foo().also
        // {}.apply {}, the apply is not recognised, since its receiver is not the creation call.
        if (!(createCall.getParent() instanceof KtQualifiedExpression qualified)
                || qualified.getReceiverExpression() != createCall) {
            return Optional.empty();
        }
        if (!(qualified.getSelectorExpression() instanceof KtCallExpression scopeCall)) {
            return Optional.empty();
        }
        PsiElement callee = scopeCall.getCalleeExpression();
        if (callee == null) {
            return Optional.empty();
        }
        // The callee is compared as written, so a qualified or aliased call of the same function
        // does not match.
        String name = callee.getText();

        boolean implicitReceiver = IMPLICIT_RECEIVER_SCOPE_FUNCTIONS.contains(name);
        if (!implicitReceiver && !ARGUMENT_SCOPE_FUNCTIONS.contains(name)) {
            return Optional.empty();
        }

        // Only the first lambda argument is read; a call without one yields empty.
        return scopeCall.getLambdaArguments().stream().findFirst().map(KtValueArgument::getArgumentExpression)
                .filter(KtLambdaExpression.class::isInstance).map(KtLambdaExpression.class::cast).flatMap(lambda -> {
                    KtBlockExpression body = lambda.getBodyExpression();
                    return body == null ? Optional.empty()
                            : Optional.of(new ScopeFunction(body, implicitReceiver ? null : parameterName(lambda)));
                });
    }

    /** The lambda's Kotlin receiver name, explicit or the implicit {@code it}. */
    private static String parameterName(KtLambdaExpression lambda) {
        // With no declared parameter, the receiver is reached as "it".
        return lambda.getValueParameters().stream().findFirst().map(KtNamedDeclarationStub::getName).orElse("it");
    }

    /**
     * The site inside a scope function's lambda: the last property assignment or
     * setter call on the same component there.
     */
    private Optional<KotlinPropertySite> inScopeFunction(KtCallExpression createCall,
            Class<? extends Component> componentType, String propertyName, Class<?> declaredType,
            KotlinComponentInfo component) {
        // For apply and run the receiver name is null, so only bare writes inside the lambda
        // count; for also and let they must go through the parameter name.
        return scopeFunctionOn(createCall).flatMap(applied -> Stream.<Optional<KotlinPropertySite>> of(
                findAssignedValue(applied.body(), createCall, applied.receiverName(), propertyName, component)
                        .flatMap(value -> site(KotlinPropertySite.Form.PROPERTY_ASSIGNMENT, value, declaredType)),
                findSetterArgument(applied.body(), createCall, componentType, applied.receiverName(), propertyName,
                        component)
                        .flatMap(value -> site(KotlinPropertySite.Form.SETTER_CALL, value, declaredType)))
                .flatMap(Optional::stream).max(Comparator.comparingInt(site -> site.value().getTextOffset())));
    }

    /**
     * The value last assigned to the property on the component.
     *
     * @param variableName
     *            the bare name the component lives under, or null when it has none
     */
    private Optional<KtExpression> findAssignedValue(PsiElement scope, KtCallExpression createCall,
            String variableName, String propertyName, KotlinComponentInfo component) {
        // Both spellings are tried, so a boolean property exposed as isEnabled is found from
        // "enabled".
        Set<String> names = assignmentNames(propertyName);
        KtExpression found = null;

        // Visited in tree order, so the last match kept below is the last one in the source.
        for (KtBinaryExpression assignment : PsiTreeUtil.findChildrenOfType(scope, KtBinaryExpression.class)) {
            KtExpression left = assignment.getLeft();
            KtExpression right = assignment.getRight();
            // Only a plain "="; compound forms such as "+=" are not writes of a literal value.
            if (assignment.getOperationToken() != KtTokens.EQ || left == null || right == null) {
                continue;
            }
            if (!runsWhileBuilding(assignment, createCall)) {
                continue;
            }

            if (matchesTarget(left, variableName, names, component)) {
                found = right; // keep the last one
            }
        }
        return Optional.ofNullable(found);
    }

    /**
     * The argument of a single-argument setter call on the component for the
     * property. The last such call wins.
     */
    private Optional<KtExpression> findSetterArgument(PsiElement scope, KtCallExpression createCall,
            Class<? extends Component> componentType, String variableName, String propertyName,
            KotlinComponentInfo component) {
        String setterName = setterNameFor(componentType, propertyName);
        KtExpression found = null;

        // Nested calls are visited too, so a setter call inside an argument of another call is
        // found as well.
        for (KtCallExpression call : PsiTreeUtil.findChildrenOfType(scope, KtCallExpression.class)) {
            KtExpression argument = singleArgumentOf(call, setterName, variableName, component);
            if (argument != null && runsWhileBuilding(call, createCall)) {
                found = argument;
            }
        }
        return Optional.ofNullable(found);
    }

    private KtExpression singleArgumentOf(KtCallExpression call, String setterName, String variableName,
            KotlinComponentInfo component) {
        PsiElement callee = call.getCalleeExpression();
        // The callee text must equal the setter name exactly, and the call must be addressed to
        // the component.
        if (callee == null || !setterName.equals(callee.getText()) || !calledOn(call, variableName, component)) {
            return null;
        }

        List<KtValueArgument> arguments = call.getValueArguments().stream().filter(KtValueArgument.class::isInstance)
                .map(KtValueArgument.class::cast).toList();

        // Setter calls with zero or several arguments are ignored.
        return arguments.size() == 1 ? arguments.get(0).getArgumentExpression() : null;
    }

    /**
     * Whether {@code left} is a member assignment of the given name on the
     * component. A bare name only counts when the component has no variable name and
     * the assignment sits in the component's own declaration.
     */
    private boolean matchesTarget(KtExpression left, String variableName, Set<String> names,
            KotlinComponentInfo component) {
        if (left instanceof KtQualifiedExpression qualified) {
            KtExpression receiver = qualified.getReceiverExpression();
            PsiElement selector = qualified.getSelectorExpression();
            // The member name must match one of the accepted spellings; a longer chain such as
            // a.b.text has receiver "a.b" and only matches if that text addresses the component.
            return KotlinReceiver.addresses(receiver.getText(), left, variableName, component) && selector != null
                    && names.contains(selector.getText());
        }
        // A bare name is only this component's member when it has no variable name and the write
        // sits directly in its own declaration.
        return variableName == null && names.contains(left.getText())
                && KotlinReceiver.inOwnDeclaration(left, component);
    }

    /**
     * Whether {@code call} reaches the component's member as {@code variableName}
     * spells it from its place in the source, or through a bare call the component
     * answers for itself.
     */
    private boolean calledOn(KtCallExpression call, String variableName, KotlinComponentInfo component) {
        PsiElement parent = call.getParent();

        // The call must be the selector; a call that is itself the receiver of a chain is not
        // addressed to anything here.
        if (parent instanceof KtQualifiedExpression qualified && qualified.getSelectorExpression() == call) {
            return KotlinReceiver.addresses(qualified.getReceiverExpression().getText(), call, variableName, component);
        }
        return variableName == null && KotlinReceiver.inOwnDeclaration(call, component);
    }

    /**
     * The plain {@code =} assignments onto the component. An unqualified assignment
     * only counts when the component addresses itself that way; inside a nested
     * component's declaration it writes that component's own field. Returned sorted
     * by position.
     *
     * @param component
     *            the component
     * @param propertyName
     *            the Copilot property name
     * @return the assignments, possibly empty
     */
    List<KtBinaryExpression> assignmentsOf(KotlinComponentInfo component, String propertyName) {
        // Both passes fill one list. The scope function's lambda lies inside the component's
        // scope, so the same assignment can be met twice.
        List<KtBinaryExpression> found = new ArrayList<>();
        collectAssignments(component.scope(), component.createCall(), component.variableName(), propertyName, component,
                found);
        // The scope function's lambda re-introduces the receiver: inside
        // "Heading(...).apply { text = ... }" the bare name names the component.
        scopeFunctionOn(component.createCall())
                .ifPresent(applied -> collectAssignments(applied.body(), component.createCall(), applied.receiverName(),
                        propertyName, component, found));

        // The two passes append in their own order; sorting restores source order for callers.
        found.sort(Comparator.comparingInt(PsiElement::getTextOffset));
        return found;
    }

    private void collectAssignments(PsiElement scope, KtCallExpression createCall, String variableName,
            String propertyName, KotlinComponentInfo component, List<KtBinaryExpression> into) {
        Set<String> names = assignmentNames(propertyName);

        for (KtBinaryExpression assignment : PsiTreeUtil.findChildrenOfType(scope, KtBinaryExpression.class)) {
            KtExpression left = assignment.getLeft();
            if (assignment.getOperationToken() != KtTokens.EQ || left == null || assignment.getRight() == null) {
                continue;
            }
            // Skip code that runs outside the builder, such as listeners.
            if (!runsWhileBuilding(assignment, createCall)) {
                continue;
            }
            // The contains check drops the assignment already collected by the other pass.
            if (matchesTarget(left, variableName, names, component) && !into.contains(assignment)) {
                into.add(assignment);
            }
        }
    }

    private Set<String> assignmentNames(String propertyName) {
        Set<String> names = new LinkedHashSet<>();
        names.add(propertyName);
        // For "enabled", the names tried are "enabled" and "isEnabled".
        names.add("is" + capitalise(propertyName));
        return names;
    }

    private static String capitalise(String name) {
        // An empty name is returned unchanged, so "is" alone and "set" alone can result.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
