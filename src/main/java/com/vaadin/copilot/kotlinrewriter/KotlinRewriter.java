package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.exception.UnsupportedSourceLanguageException;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.kotlinrewriter.psi.KotlinPsi;
import com.vaadin.copilot.rewriter.AddTemplateOptions;
import com.vaadin.copilot.rewriter.AlignmentValues;
import com.vaadin.copilot.rewriter.BadgePolicy;
import com.vaadin.copilot.rewriter.Code;
import com.vaadin.copilot.rewriter.CommentType;
import com.vaadin.copilot.rewriter.ConstructorAnalyzer;
import com.vaadin.copilot.rewriter.CopilotComponent;
import com.vaadin.copilot.rewriter.CopilotRewriter;
import com.vaadin.copilot.rewriter.MoveTemplateOptions;
import com.vaadin.copilot.rewriter.ReplaceResult;
import com.vaadin.copilot.rewriter.SourceLanguage;
import com.vaadin.copilot.rewriter.StylePolicy;
import com.vaadin.copilot.rewriter.TextEditBuffer;
import com.vaadin.copilot.rewriter.Where;
import com.vaadin.copilot.theme.AppThemeUtils;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.kotlin.com.intellij.extapi.psi.ASTDelegatePsiElement;
import org.jetbrains.kotlin.com.intellij.openapi.util.TextRange;
import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;
import org.jetbrains.kotlin.psi.KtValueArgumentList;

/**
 * Rewrites a component's setters, styles and calls inside Kotlin source.
 *
 * <p>
 * Edits are recorded in the source's edit buffer. Operations that cannot be done in Kotlin source are refused with an
 * {@link UnsupportedSourceLanguageException}.
 */
public class KotlinRewriter implements CopilotRewriter<KotlinComponentInfo> {

    private static final String SET_SPACING = "setSpacing";
    private static final String SET_PADDING = "setPadding";
    private static final String FLEX_GROW = "flexGrow";
    private static final String ADD_CLASS_NAMES = "addClassNames";
    private static final String LUMO_UTILITY = "LumoUtility";
    private static final String LUMO_UTILITY_FQN = "com.vaadin.flow.theme.lumo.LumoUtility";
    private static final List<String> GAP_LUMO_CLASSES = List.of("Gap", "Gap.Column", "Gap.Row");
    private static final List<String> PADDING_LUMO_CLASSES = List.of("Padding", "Padding.Bottom", "Padding.End",
            "Padding.Horizontal", "Padding.Left", "Padding.Right", "Padding.Start", "Padding.Top", "Padding.Vertical");
    private static final List<String> ALIGNMENT_LUMO_CLASSES = List.of("FlexWrap", "AlignItems", "JustifyContent",
            "AlignSelf", "AlignContent");
    private static final Set<String> EXPAND_CALLS = Set.of("expand", "addAndExpand");
    /** Kotlin function types an empty trailing lambda can be written for. */
    private static final Set<String> LAMBDA_WRITABLE_FUNCTION_TYPES = Set.of("kotlin.jvm.functions.Function0",
            "kotlin.jvm.functions.Function1");
    /**
     * Matches a Java lambda with one bare identifier parameter and an empty block, allowing any
     * whitespace, such as `e -> {}` or ` event ->{ } `. A parenthesised or typed parameter list,
     * or any body, does not match.
     */
    private static final Pattern EMPTY_JAVA_LAMBDA = Pattern.compile("\\s*\\w+\\s*->\\s*\\{\\s*}\\s*");

    private static final String REMOVING = "removing ";

    private final KotlinPropertyLocator locator = new KotlinPropertyLocator();
    private final KotlinStyleLocator styleLocator = new KotlinStyleLocator();

    @Override
    public ReplaceResult replaceFunctionCall(KotlinComponentInfo component, String function, Object value) {
        // Array values are refused before the PSI environment is entered.
        if (value != null && value.getClass().isArray()) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "setting " + JavaRewriterUtil.getPropertyName(function) + " to several values at once");
        }
        String propertyName = JavaRewriterUtil.getPropertyName(function);
        return uninterrupted(() -> {
            Optional<KotlinPropertySite> existing = locator.locate(component, propertyName);
            // A null value removes any existing setter, an existing setter gets the new value in
            // place, and otherwise a new setter statement is added.
            if (value == null) {
                existing.ifPresent(site -> remove(component, site));
            } else if (existing.isPresent()) {
                replaceValue(component, existing.get(), value);
            } else {
                addSet(component, function, value);
            }
            return new ReplaceResult(null);
        });
    }

    /** {@inheritDoc} Removes the statement or constructor argument that sets the property. */
    @Override
    public void removePropertySetter(KotlinComponentInfo component, String setter) {
        uninterrupted(() -> {
            locator.locate(component, JavaRewriterUtil.getPropertyName(setter)).ifPresent(site -> remove(component, site));
            return null;
        });
    }

    @Override
    public Object getPropertyValue(KotlinComponentInfo component, String property) {
        // Returns null when the component does not set the property.
        return uninterrupted(() -> locator.locate(component, property)
                .map(site -> KotlinLiterals.valueOf(site.value(), site.valueType()))
                .orElse(null));
    }

    /**
     * Runs the work inside the Kotlin PSI environment, wrapping I/O failures in a {@link CopilotException}.
     */
    private static <T> T uninterrupted(KotlinPsi.PsiWork<T> work) {
        // I/O failures surface as CopilotException. Anything else thrown by the work passes
        // through unchanged.
        try {
            return KotlinPsi.inPsi(work);
        } catch (IOException e) {
            throw new CopilotException("Unable to rewrite the Kotlin source", e);
        }
    }

    private void replaceValue(KotlinComponentInfo component, KotlinPropertySite site, Object value) {
        var current = site.value();
        edits(component).replace(current.getTextRange().getStartOffset(), current.getTextRange().getEndOffset(),
                renderAndImport(component, value));
    }

    private void addSet(KotlinComponentInfo component, String setter, Object value) {
        KotlinPropertyForm form = KotlinPropertyForm.forSetter(component.type(), setter, value);
        String receiver = KotlinReceiver.callPrefix(component);
        String rendered = renderAndImport(component, value);
        // The property form writes `prefix + name = value`. The setter form writes `prefix +
        // name(value)`.
        String statement = form.propertyAccess()
                ? receiver + form.name() + " = " + rendered
                : receiver + form.name() + "(" + rendered + ")";
        KotlinInsertionPoint.forComponent(component).insert(edits(component), statement);
    }

    /**
     * Renders a value and ensures its import, falling back to the fully-qualified name when the simple name belongs to
     * some other import already in the file.
     */
    private String renderAndImport(KotlinComponentInfo component, Object value) {
        Rendered rendered = render(component, value);
        rendered.importNeeded().ifPresent(name -> KotlinImports.ensure(component.source(), name));
        return rendered.text();
    }

    /** A rendered value and the import it leans on. */
    private record Rendered(String text, Optional<String> importNeeded) {
    }

    private Rendered render(KotlinComponentInfo component, Object value) {
        Optional<String> needed = KotlinLiterals.requiredImport(value);
        if (needed.isEmpty()) {
            return new Rendered(KotlinLiterals.render(value), Optional.empty());
        }
        // When another import already uses the simple name, the value is written fully qualified
        // and no import is added.
        boolean simpleNameTaken = KotlinImports.simpleNameIsTaken(component.source(), needed.get());
        if (simpleNameTaken) {
            return new Rendered(KotlinLiterals.render(value, true), Optional.empty());
        }
        return new Rendered(KotlinLiterals.render(value), needed);
    }

    private void remove(KotlinComponentInfo component, KotlinPropertySite site) {
        var edits = edits(component);
        if (!site.isConstructorArgument()) {
            PsiElement statement = statementOf(site.value());
            edits.deleteLine(component.source().getSource(), statement.getTextRange().getStartOffset(),
                    statement.getTextRange().getEndOffset());
            return;
        }
        // Without a direct KtValueArgument parent there is nothing to remove, and the call does
        // nothing.
        KtValueArgument argument = argumentOf(site.value());
        if (argument == null) {
            return;
        }
        KtValueArgumentList arguments = (KtValueArgumentList) argument.getParent();
        // The sole argument is deleted, leaving an empty argument list.
        if (isOnlyArgument(arguments)) {
            edits.delete(argument.getTextRange().getStartOffset(), argument.getTextRange().getEndOffset());
        } else if (site.acceptsNull()) {
            edits.replace(site.value().getTextRange().getStartOffset(),
                    site.value().getTextRange().getEndOffset(), "null");
        } else {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "clearing a property whose constructor parameter cannot be null");
        }
    }

    private static boolean isOnlyArgument(KtValueArgumentList arguments) {
        return arguments.getArguments().size() == 1;
    }

    /** The statement an expression sits in: its outermost ancestor below the enclosing block or class body. */
    static PsiElement statementOf(KtExpression value) {
        PsiElement element = value;
        // Climbs until the parent is a block or class body. For `button.text = "x"` the value "x"
        // yields the whole assignment. An expression with no such ancestor yields the root.
        while (element.getParent() != null && !isStatementBoundary(element.getParent())) {
            element = element.getParent();
        }
        return element;
    }

    private static boolean isStatementBoundary(PsiElement element) {
        return element instanceof KtBlockExpression || element instanceof KtClassBody;
    }

    private static KtValueArgument argumentOf(KtExpression value) {
        PsiElement parent = value.getParent();
        return parent instanceof KtValueArgument argument ? argument : null;
    }

    private TextEditBuffer edits(KotlinComponentInfo component) {
        return component.source().getEdits();
    }

    @Override
    public void addCall(KotlinComponentInfo component, String function, Object... parameters) {
        uninterrupted(() -> {
            refuseUnlessAnEmptyLambda(parameters);
            refuseUnlessSamConvertible(component, function);
            // The listener is written as an empty trailing lambda, without parentheses.
            KotlinInsertionPoint point = KotlinInsertionPoint.forComponent(component);
            // The inserted text is the call prefix, the function name, an opening brace, a blank
            // line, then the insertion point's indent and the closing brace.
            point.insert(edits(component),
                    KotlinReceiver.callPrefix(component) + function + " {\n\n" + point.indent() + "}");
            return null;
        });
    }

    /**
     * Refuses anything but a single code template holding an empty Java lambda. A lambda with a body would have to be
     * translated into Kotlin.
     */
    private static void refuseUnlessAnEmptyLambda(Object... parameters) {
        // Exactly one parameter is accepted, and it must be a Code record. Its snippet is bound
        // for the lambda check.
        if (parameters.length != 1 || !(parameters[0] instanceof Code(String snippet))) {
            throw unsupported("adding a listener whose parameter is not a code template");
        }
        if (!EMPTY_JAVA_LAMBDA.matcher(snippet).matches()) {
            throw unsupported("translating " + snippet.strip() + " into Kotlin");
        }
    }

    /**
     * Refuses a listener whose type is declared in Kotlin and is not one of the function types an empty trailing
     * lambda can be written for.
     */
    private static void refuseUnlessSamConvertible(KotlinComponentInfo component, String function) {
        // Only one-parameter methods named `function` are inspected. The first whose parameter
        // type needs a fun interface refuses the call. Java-declared listener types never refuse
        // here.
        Arrays.stream(component.type().getMethods())
                .filter(method -> method.getName().equals(function) && method.getParameterCount() == 1)
                .map(method -> method.getParameterTypes()[0])
                .filter(KotlinRewriter::needsAFunInterface)
                .findFirst()
                .ifPresent(listener -> {
                    throw unsupported(refusalFor(listener));
                });
    }

    private static String refusalFor(Class<?> listener) {
        // Function0 and Function1 never reach here. Any other type from this package is a function
        // type taking two or more parameters.
        if (listener.getPackageName().equals("kotlin.jvm.functions")) {
            return "adding a listener of type " + listener.getSimpleName()
                    + ", which takes more than the one parameter an empty lambda can bind";
        } else {
            return "adding a listener whose type " + listener.getSimpleName()
                    + " is declared in Kotlin, where a trailing lambda needs a fun interface";
        }
    }

    private static boolean needsAFunInterface(Class<?> type) {
        return isDeclaredInKotlin(type) && !isAKotlinFunctionType(type);
    }

    private static boolean isDeclaredInKotlin(Class<?> type) {
        // Kotlin-compiled classes carry the kotlin.Metadata annotation. It is matched by name so
        // this class needs no compile-time dependency on it.
        return Arrays.stream(type.getAnnotations())
                .anyMatch(annotation -> "kotlin.Metadata".equals(annotation.annotationType().getName()));
    }

    private static boolean isAKotlinFunctionType(Class<?> type) {
        return LAMBDA_WRITABLE_FUNCTION_TYPES.contains(type.getName());
    }

    /** Adds the arguments to the component's last {@code function} call, creating it if absent. */
    public void addArguments(KotlinComponentInfo component, String function, List<String> arguments) {
        setArguments(component, function, Set.of(), arguments);
    }

    /** Removes the given argument values from every {@code function} call. */
    public void removeArguments(KotlinComponentInfo component, String function, Set<String> argumentTexts) {
        setArguments(component, function, argumentTexts, List.of());
    }

    /**
     * Removes the given argument values from every {@code function} call and writes the added values into the last one.
     */
    public void setArguments(KotlinComponentInfo component, String function, Set<String> removing, List<String> adding) {
        setArguments(component, function, removing, adding, Set.of());
    }

    /**
     * {@link #setArguments} that passes {@code leaving}, the statements being deleted, on to the insertion point of a
     * new call, and returns the statements it deletes whole.
     */
    private Set<PsiElement> setArguments(KotlinComponentInfo component, String function, Set<String> removing,
            List<String> adding, Set<PsiElement> leaving) {
        return uninterrupted(() -> {
            List<KtCallExpression> calls = KotlinCallLocator.find(component, function);
            if (calls.isEmpty()) {
                if (!adding.isEmpty()) {
                    // With no existing call, all added arguments go into one new call. Removals
                    // have nothing to act on.
                    KotlinInsertionPoint.forComponent(component, leaving).insert(edits(component),
                            KotlinReceiver.callPrefix(component) + function + "(" + String.join(", ", adding) + ")");
                }
                return Set.of();
            }
            List<ArgumentPlan> plans = planArguments(calls, removing, adding);
            String refusal = REMOVING + function + "()";
            refuseUnwritablePlans(plans, refusal);
            Set<PsiElement> deleted = new LinkedHashSet<>();
            for (ArgumentPlan plan : plans) {
                // A call left with no arguments is removed rather than written as an empty call.
                // Its statement is reported so later insertions can avoid it.
                if (plan.arguments().isEmpty()) {
                    deleted.add(statementOf(plan.call()));
                    removeCallExpressions(component, List.of(plan.call()), refusal);
                } else {
                    replaceArgumentList(component, plan.call(), plan.arguments());
                }
            }
            return deleted;
        });
    }

    /** Checks every plan before any is written, so a plan refused late leaves the earlier ones unwritten. */
    private void refuseUnwritablePlans(List<ArgumentPlan> plans, String refusal) {
        // Plans that empty a call are checked for a used value first, then every plan is checked,
        // all before replaceArgumentList or removeCallExpressions writes anything.
        refuseIfValueIsUsed(plans.stream().filter(emptyPlan -> emptyPlan.arguments().isEmpty()).map(ArgumentPlan::call).toList(), refusal);
        for (ArgumentPlan plan : plans) {
            if (plan.arguments().isEmpty()) {
                // A call emptied of arguments would be deleted, and with it the trailing lambda,
                // so that case is refused.
                if (!plan.call().getLambdaArguments().isEmpty()) {
                    throw unsupported(refusal + " without taking its trailing lambda with it");
                }
            } else if (plan.call().getValueArgumentList() == null) {
                throw unsupported("changing the arguments of " + plan.call().getText());
            }
        }
    }

    /** The new argument list one {@code function} call will end up with. */
    private record ArgumentPlan(KtCallExpression call, List<String> arguments) {
    }

    /** Plans every call's remaining arguments before anything is written, so one plan can refuse for all of them. */
    private static List<ArgumentPlan> planArguments(List<KtCallExpression> calls, Set<String> removing,
            List<String> adding) {
        KtCallExpression last = calls.get(calls.size() - 1);
        List<ArgumentPlan> plans = new ArrayList<>();
        for (KtCallExpression call : calls) {
            List<String> original = argumentTextsOf(call);
            List<String> wanted = new ArrayList<>(
                    original.stream().filter(text -> !removing.contains(text)).toList());
            if (call == last) {
                // Added arguments go only into the last call. Values already present there and
                // repeats within `adding` are skipped. Example: original ["A", "B"], removing
                // {"B"}, adding ["A", "C", "C"] gives ["A", "C"].
                wanted.addAll(adding.stream().filter(argument -> !wanted.contains(argument)).distinct().toList());
            }
            // Calls whose arguments do not change get no plan and so no edit.
            if (!wanted.equals(original)) {
                plans.add(new ArgumentPlan(call, List.copyOf(wanted)));
            }
        }
        return plans;
    }

    private static List<String> argumentTextsOf(KtCallExpression call) {
        KtValueArgumentList list = call.getValueArgumentList();
        if (list == null) {
            return List.of();
        }
        return list.getArguments().stream().map(ASTDelegatePsiElement::getText).toList();
    }

    private void replaceArgumentList(KotlinComponentInfo component, KtCallExpression call, List<String> arguments) {
        KtValueArgumentList list = call.getValueArgumentList();
        if (list == null) {
            throw unsupported("changing the arguments of " + call.getText());
        }
        edits(component).replace(list.getTextRange().getStartOffset(), list.getTextRange().getEndOffset(),
                "(" + String.join(", ", arguments) + ")");
    }

    /** {@inheritDoc} Replaces the arguments of the last {@code function} call, creating it if the component has none. */
    @Override
    public void replaceOrAddCall(KotlinComponentInfo component, String function, Object... parameters) {
        replaceOrAddCall(component, function, Set.of(), parameters);
    }

    /**
     * {@link #replaceOrAddCall} that passes {@code leaving}, the statements being deleted, on to the insertion point of
     * a new call.
     */
    private void replaceOrAddCall(KotlinComponentInfo component, String function, Set<PsiElement> leaving,
            Object... parameters) {
        uninterrupted(() -> {
            List<KtCallExpression> existing = KotlinCallLocator.find(component, function);
            KtValueArgumentList arguments = null;
            if (!existing.isEmpty()) {
                // Only the last existing call is rewritten. One written with only a trailing
                // lambda has no argument list and is refused.
                arguments = existing.get(existing.size() - 1).getValueArgumentList();
                if (arguments == null) {
                    throw unsupported("replacing the arguments of " + function);
                }
            }
            // Rendering happens after the lookup, so a refusal above adds no import.
            String rendered = renderArguments(component, parameters);
            if (arguments == null) {
                KotlinInsertionPoint.forComponent(component, leaving).insert(edits(component),
                        KotlinReceiver.callPrefix(component) + function + "(" + rendered + ")");
            } else {
                edits(component).replace(arguments.getTextRange().getStartOffset(),
                        arguments.getTextRange().getEndOffset(), "(" + rendered + ")");
            }
            return null;
        });
    }

    /** {@inheritDoc} Removes every {@code function} call the component makes. */
    @Override
    public void removeCalls(KotlinComponentInfo component, String function) {
        uninterrupted(() -> {
            removeWholeCalls(component, KotlinCallLocator.find(component, function), REMOVING + function + "()");
            return null;
        });
    }

    private String renderArguments(KotlinComponentInfo component, Object... parameters) {
        // Every value is rendered before any import is ensured.
        List<Rendered> rendered = Arrays.stream(parameters).map(parameter -> render(component, parameter)).toList();
        rendered.forEach(one -> one.importNeeded().ifPresent(name -> KotlinImports.ensure(component.source(), name)));
        return rendered.stream().map(Rendered::text).collect(Collectors.joining(", "));
    }

    /** Sets the styles; a {@code null} value removes that style. */
    public void setStyles(KotlinComponentInfo component, Map<String, String> changes) {
        applyStyles(component, changes, false);
    }

    /**
     * Like {@link #setStyles}, but removing a style that is not set is tolerated.
     */
    public void setStylesClearingWhatIsThere(KotlinComponentInfo component, Map<String, String> changes) {
        applyStyles(component, changes, true);
    }

    private void applyStyles(KotlinComponentInfo component, Map<String, String> changes, boolean toleratingAbsent) {
        applyStyles(component, changes, toleratingAbsent, Set.of());
    }

    /**
     * {@link #applyStyles} that passes the statements in {@code alsoLeaving} and those being deleted on to the
     * insertion point of new style calls, and returns the statements it deletes whole.
     */
    private Set<PsiElement> applyStyles(KotlinComponentInfo component, Map<String, String> changes, boolean toleratingAbsent,
            Set<PsiElement> alsoLeaving) {
        return uninterrupted(() -> {
            List<KotlinStyleLocator.StyleSite> removing = new ArrayList<>();
            for (Map.Entry<String, String> change : changes.entrySet()) {
                // When absence is tolerated, a property no call sets adds nothing. Otherwise
                // sitesToRemove throws IllegalArgumentException.
                if (change.getValue() == null) {
                    removing.addAll(toleratingAbsent
                            ? sitesSetting(component, change.getKey())
                            : sitesToRemove(component, change.getKey()));
                }
            }
            // The statements being deleted are collected before any new style call is written, so
            // a new call is not placed relative to a statement that is about to disappear.
            Set<PsiElement> leaving = new LinkedHashSet<>(alsoLeaving);
            leaving.addAll(statementsEntirelyGoing(removing));
            changes.forEach((property, value) -> {
                if (value != null) {
                    setStyle(component, property, value, leaving);
                }
            });
            // Removal runs after the new values are written, on the sites found before any edit in
            // this call.
            removeStyles(component, removing);
            return statementsEntirelyGoing(removing);
        });
    }

    /**
     * The style-setter calls that set {@code property}; refuses when there are none.
     */
    private List<KotlinStyleLocator.StyleSite> sitesToRemove(KotlinComponentInfo component, String property) {
        List<KotlinStyleLocator.StyleSite> matching = sitesSetting(component, property);
        if (matching.isEmpty()) {
            throw new IllegalArgumentException(
                    "Unable to remove non-existing style " + property + " from " + component.typeWithGenerics());
        }
        return matching;
    }

    /**
     * The style-setter calls {@code property} is set by, in whatever form the call writes a property. Empty when it sets
     * none; the caller says whether that refuses.
     */
    private List<KotlinStyleLocator.StyleSite> sitesSetting(KotlinComponentInfo component, String property) {
        return styleLocator.locate(component).stream()
                .filter(site -> !site.unsets())
                .filter(site -> StylePolicy.matches(site.info(), property))
                .toList();
    }

    /** {@inheritDoc} A {@code null} value removes the style. */
    @Override
    public void setStyle(KotlinComponentInfo component, String property, String value) {
        setStyle(component, property, value, Set.of());
    }

    /**
     * {@link #setStyle} that passes {@code leaving}, the statements being deleted, on to the insertion point of a new
     * style call.
     */
    private void setStyle(KotlinComponentInfo component, String property, String value, Set<PsiElement> leaving) {
        uninterrupted(() -> {
            if (value == null) {
                removeStyles(component, sitesToRemove(component, property));
                return null;
            }
            KotlinStyleLocator.StyleSite existing = styleLocator.find(component, property);
            if (existing != null) {
                replaceStyleValue(component, existing, value);
            } else {
                addStyle(component, property, value, leaving);
            }
            return null;
        });
    }

    /**
     * Writes the new value into a style's existing call, adding no second call.
     */
    private void replaceStyleValue(KotlinComponentInfo component, KotlinStyleLocator.StyleSite site, String value) {
        String property = StylePolicy.dashSeparated(site.info());
        // When the call names the property in a form that is not dash-separated and the setter
        // takes a property name, the whole call becomes set() with the dash-separated name.
        // Otherwise only the value, which is the last value argument, is replaced.
        if (!site.info().isDashSeparatedProperty() && StylePolicy.setterFor(property).takesPropertyName()) {
            // The call is rewritten as set() with the dash-separated property name.
            edits(component).replace(site.call().getTextRange().getStartOffset(),
                    site.call().getTextRange().getEndOffset(),
                    "set(" + KotlinLiterals.render(property) + ", " + KotlinLiterals.render(value) + ")");
        } else {
            List<KtValueArgument> arguments = site.call().getValueArguments().stream()
                    .filter(KtValueArgument.class::isInstance)
                    .map(KtValueArgument.class::cast)
                    .toList();
            // The value is the last argument of the call.
            var current = arguments.get(arguments.size() - 1).getArgumentExpression();
            edits(component).replace(current.getTextRange().getStartOffset(), current.getTextRange().getEndOffset(),
                    KotlinLiterals.render(value));
        }
    }

    /** Writes {@code property} as a new style call, named by the setter whose parameter carries it. */
    private void addStyle(KotlinComponentInfo component, String dashSeparatedProperty, String value,
            Set<PsiElement> leaving) {
        StylePolicy.StyleCall call = StylePolicy.setterFor(dashSeparatedProperty);
        String arguments = call.takesPropertyName()
                ? KotlinLiterals.render(dashSeparatedProperty) + ", " + KotlinLiterals.render(value)
                : KotlinLiterals.render(value);
        KotlinInsertionPoint.forComponent(component, leaving).insert(edits(component),
                KotlinReceiver.stylePrefix(component) + call.methodName() + "(" + arguments + ")");
    }

    /** Removes the style calls, deleting whole the statements that held nothing else. */
    private void removeStyles(KotlinComponentInfo component, List<KotlinStyleLocator.StyleSite> sites) {
        removeCallExpressions(component, sites.stream().map(KotlinStyleLocator.StyleSite::call).toList(),
                "removing this style");
    }

    /**
     * Removes the calls after refusing any whose value is used.
     */
    private void removeWholeCalls(KotlinComponentInfo component, List<KtCallExpression> going, String refusal) {
        refuseIfValueIsUsed(going, refusal);
        removeCallExpressions(component, going, refusal);
    }

    /** Refuses a call whose value is read, since removing it would remove that value too. */
    private void refuseIfValueIsUsed(List<KtCallExpression> going, String refusal) {
        for (KtCallExpression call : going) {
            // A call in the middle of a chain counts as used, because the rest of the chain goes
            // on from its value. For `a.b().c()`, b() resolves to `a.b()`, which is not the whole
            // statement, so it is refused. c() resolves to the whole chain and passes. A call that
            // is the right-hand side of an assignment or an argument is refused the same way.
            PsiElement expression = call.getParent() instanceof KtQualifiedExpression qualified
                    && qualified.getSelectorExpression() == call
                    ? qualified
                    : call;
            if (expression != statementOf(call)) {
                throw unsupported(refusal + " where its value is used");
            }
        }
    }

    /** Removes the whole statements that would otherwise be left holding only calls going away, and takes the rest's values out of their chains. */
    private void removeCallExpressions(KotlinComponentInfo component, List<KtCallExpression> going, String refusal) {
        groupCallsByStatement(going).forEach((statement, callsGoing) -> {
            if (statementIsEntirelyGoing(statement, callsGoing)) {
                edits(component).deleteLine(component.source().getSource(), statement.getTextRange().getStartOffset(),
                        statement.getTextRange().getEndOffset());
            } else {
                // The rest hold other things, so these values are taken out of their chains instead of the whole lines.
                callsGoing.forEach(call -> {
                    KtExpression receiver = receiverOf(call);
                    // A call with no receiver cannot be cut out of a statement that keeps other
                    // code, so it is refused.
                    if (receiver == null) {
                        throw unsupported(refusal);
                    }
                    // The deleted range runs from the end of the receiver to the end of the call,
                    // so the dot or safe-call operator goes with it. In `style.set("a",
                    // "1").set("b", "2")`, removing the first set() deletes `.set("a", "1")` and
                    // leaves `style.set("b", "2")`.
                    edits(component).delete(receiver.getTextRange().getEndOffset(), call.getTextRange().getEndOffset());
                });
            }
        });
    }

    /** Groups the style calls by the statement each sits in, in the order they first appear. */
    private static Map<PsiElement, List<KtCallExpression>> groupByStatement(List<KotlinStyleLocator.StyleSite> sites) {
        return groupCallsByStatement(sites.stream().map(KotlinStyleLocator.StyleSite::call).toList());
    }

    /** Groups calls by the statement each sits in, keeping the calls of one statement in the given order. */
    private static Map<PsiElement, List<KtCallExpression>> groupCallsByStatement(List<KtCallExpression> calls) {
        Map<PsiElement, List<KtCallExpression>> byStatement = new LinkedHashMap<>();
        calls.forEach(call -> byStatement.computeIfAbsent(statementOf(call), key -> new ArrayList<>()).add(call));
        return byStatement;
    }

    /**
     * The statements that removing the given style calls deletes whole, as a set compared by identity.
     */
    private static Set<PsiElement> statementsEntirelyGoing(List<KotlinStyleLocator.StyleSite> sites) {
        // Statements are held by identity, not by equals.
        Set<PsiElement> whole = Collections.newSetFromMap(new IdentityHashMap<>());
        groupByStatement(sites).forEach((statement, callsGoing) -> {
            if (statementIsEntirelyGoing(statement, callsGoing)) {
                whole.add(statement);
            }
        });
        return whole;
    }

    /**
     * Whether the statement is the call chain of the calls going and holds no other call.
     */
    private static boolean statementIsEntirelyGoing(PsiElement statement, List<KtCallExpression> going) {
        // The statement is deleted whole only when it is exactly the chain of these calls and
        // every call on that chain is going. With `style.set("a", "1").set("b", "2")`, removing
        // both calls deletes the line. Removing only one of them leaves the line and cuts that
        // call out.
        KtExpression chain = outermostChainOf(going.get(0));
        if (chain != statement) {
            return false;
        }
        List<KtCallExpression> onTheChain = new ArrayList<>();
        collectChainCalls(chain, onTheChain);
        // Equal sizes plus containment means the chain holds no call besides the ones going.
        return going.size() == onTheChain.size() && onTheChain.stream().allMatch(going::contains);
    }

    private static KtExpression outermostChainOf(KtCallExpression call) {
        KtExpression current = call;
        // Climbs through every enclosing qualified expression, whether the call is its selector or
        // part of its receiver, up to the top of the chain.
        while (current.getParent() instanceof KtQualifiedExpression qualified) {
            current = qualified;
        }
        return current;
    }

    /** The calls a chain applies to its receiver, in the order it applies them. */
    private static void collectChainCalls(KtExpression expression, List<KtCallExpression> into) {
        if (expression instanceof KtQualifiedExpression qualified) {
            collectChainCalls(qualified.getReceiverExpression(), into);
            if (qualified.getSelectorExpression() instanceof KtCallExpression call) {
                into.add(call);
            }
        } else if (expression instanceof KtCallExpression call) {
            into.add(call);
        }
    }

    /** The expression a call is applied to, when it is reached through a receiver. */
    private static KtExpression receiverOf(KtCallExpression call) {
        if (call.getParent() instanceof KtQualifiedExpression qualified && qualified.getSelectorExpression() == call) {
            return qualified.getReceiverExpression();
        }
        return null;
    }

    /** {@inheritDoc} A {@code null} value removes the setter. */
    @Override
    public void setSizing(KotlinComponentInfo component, Map<String, String> changes) {
        uninterrupted(() -> {
            // Clearing flexGrow alone is refused when an expand or addAndExpand call in the parent
            // passes this component, because that call sets the fill itself.
            if (changes.get(FLEX_GROW) == null && changes.containsKey(FLEX_GROW) && changes.size() == 1
                    && expandedByItsParent(component)) {
                throw unsupported("clearing the fill of a component its parent expands");
            }
            Set<PsiElement> going = new LinkedHashSet<>();
            // Styles are gathered here and applied together below.
            Map<String, String> styles = new LinkedHashMap<>();
            // Dash-separated properties to be overridden with an explicit null style.
            List<String> overriding = new ArrayList<>();
            // Overrides that replace an existing style call rather than rewriting it in place.
            Set<String> runningLast = new LinkedHashSet<>();
            changes.forEach((key, value) -> {
                String dashed = StylePolicy.dashSeparated(key);
                if (value != null) {
                    styles.put(dashed, value);
                    return;
                }
                String setter = JavaRewriterUtil.getSetterName(key, component.type(), false);
                // flexGrow has no setter statements to remove.
                Set<PsiElement> removed = Set.of();
                if (!FLEX_GROW.equals(key)) {
                    removed = removePropertyStatements(component, setter, false);
                    going.addAll(removed);
                }
                boolean constructorSized = emptyConstructorCalls(component.type(), setter);
                boolean stated = styleLocator.find(component, dashed) != null;
                boolean convenienceSized = sizedByAConvenienceSetter(component, key);
                // An explicit null style is written when a constructor sets the property, when a
                // full-size convenience setter sets it, or when the source sets it nowhere at all.
                // A style that alone sets it is removed instead.
                if (constructorSized || convenienceSized || (removed.isEmpty() && !stated)) {
                    overriding.add(dashed);
                    // A convenience setter also sizes the component, so its null override is
                    // written as a new call rather than rewritten in place.
                    if (convenienceSized) {
                        runningLast.add(dashed);
                    }
                } else if (stated) {
                    // A style sets it, so that style is removed.
                    styles.put(dashed, null);
                }
            });
            if (!styles.isEmpty()) {
                // Style removal tolerates absence here, because a removed setter may have been the
                // only thing setting the property.
                going.addAll(applyStyles(component, styles, true, going));
            }
            // Null overrides run after the other styles, and get the deleted statements so they
            // are not inserted beside them.
            for (String property : overriding) {
                overrideWithNull(component, property, going, runningLast.contains(property));
            }
            return null;
        });
    }

    /**
     * Whether an {@code expand} or {@code addAndExpand} call made while building the component passes the component as
     * an argument.
     */
    private boolean expandedByItsParent(KotlinComponentInfo component) {
        String name = component.variableName();
        if (name == null) {
            return false;
        }
        for (KtCallExpression call : PsiTreeUtil.findChildrenOfType(component.scope(), KtCallExpression.class)) {
            PsiElement callee = call.getCalleeExpression();
            if (callee != null && EXPAND_CALLS.contains(callee.getText())
                    && KotlinPropertyLocator.runsWhileBuilding(call, component.createCall())
                    && call.getValueArguments().stream()
                    .filter(KtValueArgument.class::isInstance)
                    .map(KtValueArgument.class::cast)
                    .map(KtValueArgument::getArgumentExpression)
                    .filter(Objects::nonNull)
                    .anyMatch(argument -> KotlinReceiver.addresses(argument.getText(), argument, name, component))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the width or height is set through setWidthFull, setHeightFull or setSizeFull.
     */
    private boolean sizedByAConvenienceSetter(KotlinComponentInfo component, String key) {
        if (!"width".equals(key) && !"height".equals(key)) {
            return false;
        }
        // "width" becomes "setWidthFull" and "height" becomes "setHeightFull". setSizeFull covers
        // both.
        String full = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1) + "Full";
        return !KotlinCallLocator.find(component, full).isEmpty()
                || !KotlinCallLocator.find(component, "setSizeFull").isEmpty();
    }

    private void overrideWithNull(KotlinComponentInfo component, String dashSeparatedProperty, Set<PsiElement> leaving,
            boolean last) {
        StylePolicy.StyleCall call = StylePolicy.setterFor(dashSeparatedProperty);
        String arguments = call.takesPropertyName()
                ? KotlinLiterals.render(dashSeparatedProperty) + ", null"
                : "null";
        KotlinStyleLocator.StyleSite existing = styleLocator.find(component, dashSeparatedProperty);
        // An existing call that need not run last is rewritten in place to set null.
        if (existing != null && !last) {
            edits(component).replace(existing.call().getTextRange().getStartOffset(),
                    existing.call().getTextRange().getEndOffset(), call.methodName() + "(" + arguments + ")");
            return;
        }
        // Last setter wins. Remove needed setter(s) first, so setter with null is the final value.
        Set<PsiElement> going = leaving;
        // The existing call is deleted and its statement added to the statements being left, so
        // the new null call is not inserted relative to it.
        if (existing != null) {
            List<KotlinStyleLocator.StyleSite> removing = List.of(existing);
            going = new LinkedHashSet<>(leaving);
            going.addAll(statementsEntirelyGoing(removing));
            removeStyles(component, removing);
        }
        KotlinInsertionPoint.forComponent(component, going).insert(edits(component),
                KotlinReceiver.stylePrefix(component) + call.methodName() + "(" + arguments + ")");
    }

    /** Whether the parameterless constructor of the type, or of a component superclass, calls {@code method}. */
    private static boolean emptyConstructorCalls(Class<?> type, String method) {
        // The walk climbs superclasses while they are still components. It stops at the first
        // class whose parameterless constructor calls the method.
        for (Class<?> declaring = type; declaring != null
                && Component.class.isAssignableFrom(declaring); declaring = declaring.getSuperclass()) {
            boolean calls = Arrays.stream(declaring.getDeclaredConstructors())
                    .filter(c -> c.getParameterCount() == 0)
                    .findFirst()
                    .map(c -> ConstructorAnalyzer.get().getMethodCallsInConstructor(c).contains(method))
                    .orElse(false);
            if (calls) {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} Null values remove the flex properties. */
    @Override
    public void setAlignment(KotlinComponentInfo component, AlignmentValues alignment) {
        uninterrupted(() -> {
            if (AppThemeUtils.isLumo()) {
                Map<String, String> classes = new LinkedHashMap<>();
                putIfPresent(classes, "FlexWrap", alignment.flexWrap());
                putIfPresent(classes, "AlignItems", alignment.alignItems());
                putIfPresent(classes, "JustifyContent", alignment.justifyContent());
                putIfPresent(classes, "AlignSelf", alignment.alignSelf());
                putIfPresent(classes, "AlignContent", alignment.alignContent());
                // Flex grow and shrink have no Lumo classes, so they stay styles.
                Map<String, String> flex = flexStyles(alignment);
                // The flex style statements that will be deleted are computed before the classes
                // change, so the new addClassNames call is not placed beside them.
                Set<PsiElement> stylesGoing = styleStatementsGoing(component,
                        BadgePolicy.ALIGNMENT_PROPERTIES_WITHOUT_LUMO_CLASSES::contains, flex);
                Set<PsiElement> leaving = setLumoClasses(component, ALIGNMENT_LUMO_CLASSES, classes, stylesGoing);
                // Flex grow and shrink are reset and re-set as styles, using the statements
                // deleted by the class change.
                setOwnedStyles(component, BadgePolicy.ALIGNMENT_PROPERTIES_WITHOUT_LUMO_CLASSES::contains, flex,
                        leaving);
            } else {
                Map<String, String> styles = new LinkedHashMap<>();
                putIfPresent(styles, "flexWrap", alignment.flexWrap());
                putIfPresent(styles, "justifyContent", alignment.justifyContent());
                putIfPresent(styles, "alignItems", alignment.alignItems());
                putIfPresent(styles, "alignContent", alignment.alignContent());
                putIfPresent(styles, "alignSelf", alignment.alignSelf());
                styles.putAll(flexStyles(alignment));
                setOwnedStyles(component, BadgePolicy.ALIGNMENT_PROPERTIES::contains, styles, Set.of());
            }
            return null;
        });
    }

    private static Map<String, String> flexStyles(AlignmentValues alignment) {
        Map<String, String> styles = new LinkedHashMap<>();
        if (alignment.flexGrow() != null) {
            styles.put(FLEX_GROW, String.valueOf(alignment.flexGrow()));
        }
        if (alignment.flexShrink() != null) {
            styles.put("flexShrink", String.valueOf(alignment.flexShrink()));
        }
        return styles;
    }

    /** {@inheritDoc} Null values remove the {@code setSpacing} call or style properties. */
    @Override
    public void setGap(KotlinComponentInfo component, String all, String column, String row) {
        uninterrupted(() -> {
            // Clearing every gap writes setSpacing(false) when the component has that setter.
            boolean writingTheOffCall = all == null && column == null && row == null
                    && JavaReflectionUtil.checkPublicMethodExists(component.type(), SET_SPACING);
            Set<PsiElement> leaving = removePropertyStatements(component, SET_SPACING, writingTheOffCall);
            if (AppThemeUtils.isLumo()) {
                Map<String, String> classes = new LinkedHashMap<>();
                putIfPresent(classes, "Gap", all);
                putIfPresent(classes, "Gap.Row", row);
                putIfPresent(classes, "Gap.Column", column);
                leaving.addAll(setLumoClasses(component, GAP_LUMO_CLASSES, classes, leaving));
            } else {
                Map<String, String> styles = new LinkedHashMap<>();
                putIfPresent(styles, "gap", BadgePolicy.gapValueOf(all));
                putIfPresent(styles, "row-gap", BadgePolicy.gapValueOf(row));
                putIfPresent(styles, "column-gap", BadgePolicy.gapValueOf(column));
                leaving.addAll(setOwnedStyles(component, BadgePolicy::isGapProperty, styles, leaving));
            }
            writeTheOffCall(component, SET_SPACING, writingTheOffCall, leaving);
            return null;
        });
    }

    /**
     * Removes the {@code setter} calls, unless {@code keepingTheCall}, and the assignments to the corresponding
     * property, returning the statements it deleted.
     */
    private Set<PsiElement> removePropertyStatements(KotlinComponentInfo component, String setter, boolean keepingTheCall) {
        Set<PsiElement> going = new LinkedHashSet<>();
        if (!keepingTheCall) {
            List<KtCallExpression> calls = KotlinCallLocator.find(component, setter);
            going.addAll(statementsOf(calls));
            removeWholeCalls(component, calls, REMOVING + setter + "()");
        }
        for (KtBinaryExpression assignment : locator.assignmentsOf(component, JavaRewriterUtil.getPropertyName(setter))) {
            // An assignment already collected is not deleted a second time.
            if (going.add(assignment)) {
                edits(component).deleteLine(component.source().getSource(), assignment.getTextRange().getStartOffset(),
                        assignment.getTextRange().getEndOffset());
            }
        }
        return going;
    }

    private static Set<PsiElement> statementsOf(List<KtCallExpression> calls) {
        return calls.stream().map(KotlinRewriter::statementOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Writes {@code setter(false)} when {@code writing}, passing {@code leaving} on to the insertion point. */
    private void writeTheOffCall(KotlinComponentInfo component, String setter, boolean writing,
            Set<PsiElement> leaving) {
        if (writing) {
            replaceOrAddCall(component, setter, leaving, Boolean.FALSE);
        }
    }

    private static void putIfPresent(Map<String, String> into, String key, String value) {
        if (value != null) {
            into.put(key, value);
        }
    }

    /**
     * Forces every style whose dash form {@code owned} accepts to the given values, resetting the owned ones not
     * re-set.
     */
    private Set<PsiElement> setOwnedStyles(KotlinComponentInfo component, Predicate<String> owned,
            Map<String, String> values, Set<PsiElement> leaving) {
        Map<String, String> changes = new LinkedHashMap<>();
        for (KotlinStyleLocator.StyleSite site : styleLocator.locate(component)) {
            if (site.unsets()) {
                continue;
            }
            String property = StylePolicy.dashSeparated(site.info());
            // A site counts as owned when either its dash-separated name or its written property
            // name is accepted. One set again, in whatever form the value's key names it, is
            // left to the new value.
            if (!owned.test(property) && !owned.test(site.info().property())) {
                continue;
            }
            if (values.keySet().stream().noneMatch(key -> StylePolicy.matches(site.info(), key))) {
                changes.put(property, null);
            }
        }
        changes.putAll(values);
        // With no owned style present and nothing to set, no edit is made.
        return changes.isEmpty() ? Set.of() : applyStyles(component, changes, true, leaving);
    }

    /** The style statements {@link #setOwnedStyles} would delete whole, given the properties it is about to set back. */
    private Set<PsiElement> styleStatementsGoing(KotlinComponentInfo component, Predicate<String> owned,
            Map<String, String> values) {
        List<KotlinStyleLocator.StyleSite> removing = new ArrayList<>();
        for (KotlinStyleLocator.StyleSite site : styleLocator.locate(component)) {
            if (site.unsets()) {
                continue;
            }
            String property = StylePolicy.dashSeparated(site.info());
            // Properties being set are kept, since setOwnedStyles leaves them to the new value.
            // This keeps the prediction in step with what it deletes.
            boolean beingSet = values.keySet().stream().anyMatch(key -> StylePolicy.matches(site.info(), key));
            if (!beingSet && (owned.test(property) || owned.test(site.info().property()))) {
                removing.add(site);
            }
        }
        return statementsEntirelyGoing(removing);
    }

    /**
     * Flushes the classes, removing previously set ones, adding the new ones and importing LumoUtility if necessary.
     * Unsets the classes being overridden; keeping unrelated classes intact.
     */
    private Set<PsiElement> setLumoClasses(KotlinComponentInfo component, List<String> ownedInnerClasses,
            Map<String, String> classes, Set<PsiElement> leaving) {
        List<String> adding = new ArrayList<>();
        // Each class is written as `LumoUtility.<inner class>.<field>`. An inner class with no
        // field for the given value is skipped.
        classes.forEach((innerClass, cssClassName) -> BadgePolicy.lumoFieldFor(innerClass, cssClassName)
                .ifPresent(field -> adding.add(LUMO_UTILITY + "." + innerClass + "." + field)));
        // Owned class arguments are removed except those being added again, so a class that stays
        // is neither removed nor rewritten.
        Set<String> removing = lumoArgumentsOwnedBy(component, ownedInnerClasses);
        removing.removeAll(adding);
        // With nothing to remove or add, no edit is made and no LumoUtility import is added.
        if (removing.isEmpty() && adding.isEmpty()) {
            return Set.of();
        }
        if (!adding.isEmpty()) {
            KotlinImports.ensure(component.source(), LUMO_UTILITY_FQN);
        }

        return setArguments(component, ADD_CLASS_NAMES, removing, adding, leaving);
    }

    /**
     * The written arguments of the {@code addClassNames} calls that name a field of the given inner classes, either as
     * a reference or as the quoted class name.
     */
    private static Set<String> lumoArgumentsOwnedBy(KotlinComponentInfo component, List<String> innerClasses) {
        Set<String> owned = new LinkedHashSet<>();
        for (KtCallExpression call : KotlinCallLocator.find(component, ADD_CLASS_NAMES)) {
            for (String argument : argumentTextsOf(call)) {
                if (namesALumoFieldOf(argument, innerClasses)) {
                    owned.add(argument);
                }
            }
        }
        return owned;
    }

    /** Whether the argument text refers to a field the given inner classes own, by any way of writing the reference. */
    private static boolean namesALumoFieldOf(String argument, List<String> innerClasses) {
        for (String innerClass : innerClasses) {
            for (Map.Entry<String, String> field : BadgePolicy.lumoFieldsOf(innerClass).entrySet()) {
                String reference = innerClass + "." + field.getKey();
                // A field is recognised written as `Inner.FIELD`, with any qualifier ending in
                // `.Inner.FIELD` (such as the LumoUtility-prefixed or fully-qualified form), or as
                // its CSS class name in double quotes.
                boolean naming = argument.equals(reference)
                        || argument.endsWith("." + reference)
                        || argument.equals("\"" + field.getValue() + "\"");
                if (naming) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {@inheritDoc} Null pads in every direction remove the {@code setPadding} call or style properties. */
    @Override
    public void setPadding(KotlinComponentInfo component, String all, String top, String right, String bottom,
            String left) {
        uninterrupted(() -> {
            boolean clearing = all == null && top == null && right == null && bottom == null && left == null;
            // Clearing every padding writes setPadding(false) when a constructor calls setPadding.
            boolean writingTheOffCall = clearing && anyConstructorCalls(component.type(), SET_PADDING);
            Set<PsiElement> leaving = removePropertyStatements(component, SET_PADDING, writingTheOffCall);
            if (AppThemeUtils.isLumo()) {
                Map<String, String> classes = new LinkedHashMap<>();
                putIfPresent(classes, "Padding", all);
                putIfPresent(classes, "Padding.Top", top);
                putIfPresent(classes, "Padding.Right", right);
                putIfPresent(classes, "Padding.Bottom", bottom);
                putIfPresent(classes, "Padding.Left", left);
                leaving.addAll(setLumoClasses(component, PADDING_LUMO_CLASSES, classes, leaving));
            } else {
                Map<String, String> styles = new LinkedHashMap<>();
                putIfPresent(styles, "padding", BadgePolicy.paddingValueOf(all));
                putIfPresent(styles, "padding-top", BadgePolicy.paddingValueOf(top));
                putIfPresent(styles, "padding-right", BadgePolicy.paddingValueOf(right));
                putIfPresent(styles, "padding-bottom", BadgePolicy.paddingValueOf(bottom));
                putIfPresent(styles, "padding-left", BadgePolicy.paddingValueOf(left));
                leaving.addAll(setOwnedStyles(component, BadgePolicy::isPaddingProperty, styles, leaving));
            }
            writeTheOffCall(component, SET_PADDING, writingTheOffCall, leaving);
            return null;
        });
    }

    /**
     * Whether any constructor declared by the type calls {@code method}.
     */
    private static boolean anyConstructorCalls(Class<?> type, String method) {
        return Arrays.stream(type.getDeclaredConstructors())
                .anyMatch(constructor -> ConstructorAnalyzer.get().getMethodCallsInConstructor(constructor).contains(method));
    }

    @Override
    public boolean delete(KotlinComponentInfo component) {
        throw unsupported("delete-components");
    }

    @Override
    public void moveComponent(KotlinComponentInfo component, KotlinComponentInfo container,
            KotlinComponentInfo reference, Where where, MoveTemplateOptions options) {
        throw unsupported("drag-and-drop");
    }

    @Override
    public void duplicate(KotlinComponentInfo component, List<KotlinComponentInfo> children) {
        throw unsupported("duplicate-components");
    }

    @Override
    public List<KotlinComponentInfo> addComponentUsingTemplate(KotlinComponentInfo referenceComponent, Where where,
            List<CopilotComponent> template, AddTemplateOptions options) {
        return uninterrupted(() -> {
            // Only BEFORE and AFTER place the new component beside the reference. Other positions
            // add into it, which needs something that can address it.
            boolean positioned = where == Where.BEFORE || where == Where.AFTER;
            if (!positioned) {
                KotlinInsertionPoint.refuseIfNothingCanAddressIt(referenceComponent);
            }
            KotlinAttachmentLocator.Attachment attachment = null;
            if (positioned) {
                attachment = KotlinAttachmentLocator.find(referenceComponent)
                        .orElseThrow(() -> unsupported(
                                "dropping a component beside one that nothing in this file attaches"));
                // The attach call must be able to take another component argument next to the
                // reference.
                if (!attachment.takesAnotherComponent()) {
                    throw unsupported("dropping a component beside one attached by " + attachment.call().getText());
                }
            }
            // Components added through a custom method slot or a replacing add are refused before
            // anything is written.
            if (options.methodName() != null || options.addReplace() != null) {
                throw unsupported("adding a component through "
                        + (options.methodName() == null ? "a custom component's method slot" : options.methodName() + "()"));
            }
            // Looked up before anything is written, so a refusal leaves the buffer untouched.
            if (options.javaFieldsForLeafComponents()) {
                KotlinInsertionPoint.forPropertyDeclaration(referenceComponent);
            }
            KotlinTemplateWriter writer = new KotlinTemplateWriter(referenceComponent, options, attachment);
            List<String> statements = new ArrayList<>();
            for (CopilotComponent component : template) {
                statements.addAll(writer.statementsFor(component));
            }
            List<String> properties = writer.propertyDeclarations();
            if (!properties.isEmpty()) {
                KotlinInsertionPoint.forPropertyDeclaration(referenceComponent)
                        .insert(edits(referenceComponent), properties.toArray(String[]::new));
            }
            if (!statements.isEmpty()) {
                // Without an attachment the statements are appended into the reference component.
                // Otherwise they go above the call that attaches it.
                KotlinInsertionPoint point = attachment == null
                        ? KotlinInsertionPoint.forAppendInto(referenceComponent)
                        : KotlinInsertionPoint.aboveTheAttachOf(referenceComponent, attachment);
                point.insert(edits(referenceComponent), statements.toArray(String[]::new));
            }
            if (attachment != null) {
                String joined = String.join(", ", writer.namesToAttachAsArguments());
                TextRange argument = attachment.referenceArgument().getTextRange();
                // The new names are inserted as arguments beside the reference, so `add(a)`
                // becomes `add(x, a)` for BEFORE and `add(a, x)` for AFTER.
                if (where == Where.BEFORE) {
                    edits(referenceComponent).insert(argument.getStartOffset(), joined + ", ");
                } else {
                    edits(referenceComponent).insert(argument.getEndOffset(), ", " + joined);
                }
            }
            // Always returns an empty list.
            return List.of();
        });
    }

    @Override
    public void mergeAndReplace(List<KotlinComponentInfo> components, CopilotComponent wrapperComponent) {
        throw unsupported("wrap-with");
    }

    @Override
    public String extractComponent(KotlinComponentInfo component,
            IdentityHashMap<KotlinComponentInfo, List<KotlinComponentInfo>> componentChildren,
            String extractedComponentClassNameSuggestion) {
        throw unsupported("extract-component");
    }

    @Override
    public String addConstructorParameterToClass(KotlinComponentInfo referenceComponent, String parameterTypeName,
            String suggestedParameterName, boolean storeAsField) {
        throw unsupported("connect-to-service");
    }

    @Override
    public void addComment(KotlinComponentInfo component, String comment, CommentType commentType) {
        throw unsupported("adding a comment");
    }

    private static UnsupportedSourceLanguageException unsupported(String operation) {
        return new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN, operation);
    }
}
