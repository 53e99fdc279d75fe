package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.kotlinrewriter.psi.KotlinPsi;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.kotlin.com.intellij.psi.PsiComment;
import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;
import org.slf4j.LoggerFactory;

/**
 * Finds and writes the CSS class name for one component in Kotlin source.
 * Such a name is an {@code addClassName("...")} call in the code that creates
 * the component.
 * <p>
 * The marker comment written before the call separates ours from any other
 * {@code addClassName} call.
 */
public final class KotlinLocalClassNames {

    private static final String ADD_CLASS_NAME = "addClassName";

    private final KotlinComponentResolver resolver;
    private final String marker;

    /**
     * Creates the instance.
     *
     * @param sources
     *            the source files
     * @param siblings
     *            gives the source locations related to a component
     * @param marker
     *            the token whose appearance in a comment before a call
     *            identifies it as the one written for the component
     */
    public KotlinLocalClassNames(KotlinFileSourceProvider sources,
            Function<Component, List<ComponentTypeAndSourceLocation>> siblings,
            String marker) {
        this.resolver = new KotlinComponentResolver(sources, siblings);
        this.marker = marker;
    }

    /**
     * Reads the component's class name, if one is written.
     */
    public String read(ComponentTypeAndSourceLocation location)
            throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(location);
        // PSI is only read inside KotlinPsi.inPsi.
        return KotlinPsi.inPsi(() -> {
            KtCallExpression call = find(component);
            // Null when there is no marked call, or when its argument is not a plain string
            // literal.
            return call == null ? null : stringArgumentOf(call);
        });
    }

    /**
     * Writes the component's class name.
     */
    public void set(ComponentTypeAndSourceLocation location, String className)
            throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(location);
        KotlinPsi.inPsi(() -> {
            KtCallExpression existing = find(component);
            if (existing != null) {
                // The argument is never null here, because find only returns calls with exactly
                // one argument. Only the argument is replaced, so the receiver and the marker
                // comment stay as written.
                KtExpression argument = argumentExpressionOf(existing);
                component.source().getEdits().replace(
                        argument.getTextRange().getStartOffset(),
                        argument.getTextRange().getEndOffset(),
                        KotlinLiterals.render(className));
            } else {
                // The new call is written under the marker comment so that find recognises it
                // later.
                String receiver = KotlinReceiver.callPrefix(component);
                KotlinInsertionPoint.forComponent(component).insert(
                        component.source().getEdits(), "// " + marker,
                        receiver + ADD_CLASS_NAME + "("
                                + KotlinLiterals.render(className) + ")");
            }
            return null;
        });
    }

    /**
     * Removes the component's class name call together with its marker
     * comment.
     */
    public boolean remove(ComponentTypeAndSourceLocation location)
            throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(location);
        // A null result from the transaction counts as false.
        return Boolean.TRUE.equals(KotlinPsi.inPsi(() -> {
            KtCallExpression call = find(component);
            if (call == null) {
                return false;
            }
            PsiElement statement = statementOf(call);
            // find only returns calls that have a marker, so the deletion runs from the comment to
            // the end of the statement.
            PsiElement from = markerOf(statement);
            component.source().getEdits().deleteLine(
                    component.source().getSource(),
                    (from == null ? statement : from).getTextRange()
                            .getStartOffset(),
                    statement.getTextRange().getEndOffset());
            return true;
        }));
    }

    /**
     * Checks whether a name can be written for the component: it resolves to
     * a creation site that has an insertion point for the call.
     */
    public boolean isAccessible(ComponentTypeAndSourceLocation location) {
        try {
            KotlinComponentInfo component = resolver
                    .resolveOrThrow(location);
            return Boolean.TRUE.equals(KotlinPsi.inPsi(() -> {
                // Called only for any failure it raises, which the catch below turns into false.
                KotlinInsertionPoint.forComponent(component);
                return true;
            }));
        } catch (RuntimeException | IOException e) {
            LoggerFactory.getLogger(getClass()).debug(
                    "Cannot name {} locally", location.type(), e);
            return false;
        }
    }

    /**
     * The class names already written in the component's file as a whole.
     */
    public List<String> existingClassNames(
            ComponentTypeAndSourceLocation location) throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(location);
        return KotlinPsi.inPsi(() -> {
            List<String> names = new ArrayList<>();
            // Searches the whole file and ignores the marker, so unmarked and other components'
            // names are included too.
            for (KtCallExpression call : PsiTreeUtil.findChildrenOfType(
                    component.source().getKtFile(), KtCallExpression.class)) {
                if (isAddClassName(call)) {
                    String name = stringArgumentOf(call);
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
            return names;
        });
    }

    /** Must run inside a PSI transaction. */
    private KtCallExpression find(KotlinComponentInfo component) {
        KtCallExpression found = null;
        for (KtCallExpression call : PsiTreeUtil
                .findChildrenOfType(component.scope(), KtCallExpression.class)) {
            // Requiring the marker leaves hand-written addClassName calls untouched. The loop does
            // not stop at a match, so the last match found wins.
            if (couldBeOurs(call, component)
                    && markerOf(statementOf(call)) != null) {
                found = call;
            }
        }
        return found;
    }

    private boolean couldBeOurs(KtCallExpression call,
            KotlinComponentInfo component) {
        return isAddClassName(call)
                && KotlinReceiver.isCallOn(call, component)
                && KotlinPropertyLocator.runsWhileBuilding(call,
                        component.createCall())
                && isWholeStatement(call);
    }

    /**
     * Checks the call, together with its receiver, is a statement of its own.
     */
    private static boolean isWholeStatement(KtCallExpression call) {
        // For button.addClassName("x") the statement must be the whole qualified expression, so a
        // call used as a value or argument does not count.
        PsiElement expression = call.getParent() instanceof
                KtQualifiedExpression qualified
                && qualified.getSelectorExpression() == call ? qualified : call;
        return expression == statementOf(call);
    }

    private static boolean isAddClassName(KtCallExpression call) {
        PsiElement callee = call.getCalleeExpression();
        // Matches by name only and requires exactly one argument.
        return callee != null && ADD_CLASS_NAME.equals(callee.getText())
                && argumentExpressionOf(call) != null;
    }

    /**
     * Finds the marker comment directly before the statement, skipping
     * whitespace, or {@code null} if there is none.
     */
    private PsiElement markerOf(PsiElement statement) {
        // Whitespace, including blank lines, is skipped, but any other element in between means
        // there is no marker.
        PsiElement previous = statement.getPrevSibling();
        while (previous instanceof PsiWhiteSpace) {
            previous = previous.getPrevSibling();
        }
        if (previous instanceof PsiComment comment
                && comment.getText().contains(marker)) {
            return previous;
        }
        return null;
    }

    /**
     * The expression of the call's only argument, or {@code null} unless the
     * call has exactly one argument.
     */
    private static KtExpression argumentExpressionOf(KtCallExpression call) {
        List<KtValueArgument> arguments = call.getValueArguments().stream()
                .filter(KtValueArgument.class::isInstance)
                .map(KtValueArgument.class::cast).toList();
        if (arguments.size() != 1) {
            return null;
        }
        return arguments.get(0).getArgumentExpression();
    }

    private static String stringArgumentOf(KtCallExpression call) {
        KtExpression argument = argumentExpressionOf(call);
        // An interpolated string or any non-literal does not reduce to a String and gives null.
        return argument != null && KotlinLiterals.valueOf(argument) instanceof
                String text ? text : null;
    }

    private static PsiElement statementOf(KtExpression value) {
        PsiElement element = value;
        // Climbs to the element sitting directly in a block or class body. With neither above it,
        // the tree's root is returned.
        while (element.getParent() != null
                && !(element.getParent() instanceof KtBlockExpression)
                && !(element.getParent() instanceof KtClassBody)) {
            element = element.getParent();
        }
        return element;
    }
}
