package com.vaadin.copilot.kotlinrewriter;

import java.util.regex.Pattern;

import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtNullableType;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;

/**
 * Syntactic checks of which name a Kotlin statement uses for the component being
 * configured.
 */
final class KotlinReceiver {

    /**
     * Matches a single whitespace character; replaceAll strips every one, so "this . label"
     * compares equal to "this.label".
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    private KotlinReceiver() {
    }

    /**
     * Whether {@code receiverText} is a spelling of this component as the statement at
     * {@code at} uses it: the bare name, unless a local shadows it there, or for a
     * class property the name qualified by {@code this}.
     *
     * @param receiverText
     *            the receiver expression's source text
     * @param at
     *            the statement using it, the scope locals are looked up in
     * @param variableName
     *            the name the component is bound under, or null when it has none
     * @param component
     *            the component
     * @return whether statements through this receiver write to the component
     */
    static boolean addresses(String receiverText, PsiElement at, String variableName, KotlinComponentInfo component) {
        // Without a name, no receiver text addresses the component; bare calls are decided
        // elsewhere.
        if (variableName == null || receiverText == null) {
            return false;
        }

        String text = WHITESPACE.matcher(receiverText).replaceAll("");
        // The this-qualified form applies only when the name is the component's own and it is a
        // class property, not when a scope parameter name is being checked.
        boolean member = variableName.equals(component.variableName()) && addressableThroughThis(component);

        if (variableName.equals(text)) {
            // A local declared earlier in scope hides the member, so the bare name then means that
            // local.
            return !localShadowsAt(variableName, at, component);
        }

        // The member reached through an explicit this.
        return member && ("this." + variableName).equals(text);
    }

    /**
     * The receiver prefix the component is driven under, reaching the member past any
     * local that shadows its name. Empty when the component has no variable name.
     */
    static String receiverPrefix(KotlinComponentInfo component) {
        String variableName = component.variableName();

        if (variableName == null) {
            // Without a name, members are reached by bare calls.
            return "";
        }

        // Any local with the component's name, wherever it is declared, switches to "this.label."
        // instead of "label.".
        return shadowedByLocal(component) ? "this." + variableName + "." : variableName + ".";
    }

    /**
     * The call prefix onto the component, with a safe call where the name resolves to
     * nullable storage.
     */
    static String callPrefix(KotlinComponentInfo component) {
        return callPrefix(component, declaredNullable(component));
    }

    private static String callPrefix(KotlinComponentInfo component, boolean nullable) {
        String prefix = receiverPrefix(component);

        if (prefix.isEmpty() || !nullable) {
            // For a nullable component, "label." becomes "label?.".
            return prefix;
        }

        // One safe call at the first link; member calls chain off the result.
        return prefix.substring(0, prefix.length() - 1) + "?.";
    }

    /**
     * The prefix onto a member of the component's style, with safe calls when the
     * component is declared nullable.
     */
    static String stylePrefix(KotlinComponentInfo component) {
        if (component.variableName() == null) {
            // A local named style would hide the component's own.
            return anyLocalNamed("style", component) ? "this.style." : "style.";
        }

        boolean nullable = declaredNullable(component);
        // A nullable component gives "label?.style?.", because style is reached through a possibly
        // null value.
        return callPrefix(component, nullable) + (nullable ? "style?." : "style.");
    }

    /**
     * Whether the component's declaration has an explicitly nullable type.
     */
    private static boolean declaredNullable(KotlinComponentInfo component) {
        KtProperty declaration = component.declaringProperty();

        // Only an explicit "?" type counts. A declaration without a type reference is treated as
        // non-null.
        return declaration != null && declaration.getTypeReference() != null
                && declaration.getTypeReference().getTypeElement() instanceof KtNullableType;
    }

    /**
     * Whether a local declared earlier in the component's scope carries {@code name} at
     * {@code at}: a member of the receiver it shadows.
     */
    static boolean localShadowsAt(String name, PsiElement at, KotlinComponentInfo component) {
        // The local must start before the use, and its enclosing block must contain the use. The
        // component's own declaration is never counted as a shadowing local.
        return PsiTreeUtil.findChildrenOfType(component.scope(), KtProperty.class).stream()
                .filter(KtProperty::isLocal).filter(local -> local != component.declaringProperty())
                .filter(local -> name.equals(local.getName()))
                .anyMatch(local -> local.getTextOffset() < at.getTextOffset() && PsiTreeUtil
                        .isAncestor(local.getParent(), at, false));
    }

    /**
     * Whether {@code at} sits inside the declaration that itself declares the component.
     */
    static boolean inOwnDeclaration(PsiElement at, KotlinComponentInfo component) {
        KtClassOrObject enclosing = PsiTreeUtil.getParentOfType(at, KtClassOrObject.class, true);
        // Both sides can be null for code outside any class; then they compare equal and the
        // result is true.
        return enclosing == ownDeclarationOf(component);
    }

    private static KtClassOrObject ownDeclarationOf(KotlinComponentInfo component) {
        // When the scope is the class itself, that class is the own declaration; otherwise the
        // nearest enclosing class is.
        if (component.scope() instanceof KtClassOrObject declaration) {
            return declaration;
        }
        return PsiTreeUtil.getParentOfType(component.scope(), KtClassOrObject.class, true);
    }

    /**
     * Whether any local in the component's scope carries {@code name}, at any nesting.
     */
    static boolean anyLocalNamed(String name, KotlinComponentInfo component) {
        return PsiTreeUtil.findChildrenOfType(component.scope(), KtProperty.class).stream()
                .filter(KtProperty::isLocal).filter(local -> local != component.declaringProperty())
                .anyMatch(local -> name.equals(local.getName()));
    }

    private static boolean shadowedByLocal(KotlinComponentInfo component) {
        // Only a class property can be shadowed and reached again through this; a local has no
        // such path.
        return addressableThroughThis(component) && anyLocalNamed(component.variableName(), component);
    }

    /**
     * Whether statements through {@code this.name} reach the component at all: only a
     * class property answers that name; a local's name is not a member of anything.
     */
    static boolean addressableThroughThis(KotlinComponentInfo component) {
        KtProperty declaration = component.declaringProperty();

        // No declaring property means no member to reach, so the result is false.
        return declaration != null && !declaration.isLocal();
    }

    /**
     * Whether {@code call} addresses the component's own members: under its name the
     * way the call spells it, through {@code this} or the scope function's
     * parameter, or unqualified where the component is the implicit receiver.
     */
    static boolean isCallOn(KtCallExpression call, KotlinComponentInfo component) {
        PsiElement parent = call.getParent();

        if (parent instanceof KtQualifiedExpression qualified && qualified.getSelectorExpression() == call) {
            String receiver = qualified.getReceiverExpression().getText();

            // Three ways count: the component's name, this inside an implicit-receiver lambda, or
            // the also or let parameter.
            return addresses(receiver, call, component.variableName(), component)
                    // Where the component is the implicit receiver, "this." is the component.
                    || (namesThisItself(receiver) && ownsImplicitReceiver(call, component))
                    // Or the parameter an also/let lambda passes the component under.
                    || addressesThroughScopeParameter(receiver, call, component);
        }

        // An unqualified call only reaches the component where it is the implicit receiver.
        return ownsImplicitReceiver(call, component);
    }

    private static boolean namesThisItself(String receiverText) {
        return "this".equals(WHITESPACE.matcher(receiverText).replaceAll(""));
    }

    /**
     * Whether the name at {@code at} is the parameter the creation call's scope
     * function hands the component to, inside that function's lambda.
     */
    private static boolean addressesThroughScopeParameter(String receiverText, PsiElement at,
            KotlinComponentInfo component) {
        // Only also and let pass a named receiver, and only uses inside their lambda body count.
        return KotlinPropertyLocator.scopeFunctionOn(component.createCall())
                .filter(applied -> applied.receiverName() != null)
                .filter(applied -> PsiTreeUtil.isAncestor(applied.body(), at, false))
                .filter(applied -> addresses(receiverText, at, applied.receiverName(), component)).isPresent();
    }

    /**
     * Whether an unqualified call at {@code at} lands on {@code component}: for a
     * route, inside its own declaration; otherwise inside the lambda of an
     * {@code apply} or {@code run} on the creation call.
     */
    static boolean ownsImplicitReceiver(PsiElement at, KotlinComponentInfo component) {
        // For a route, the component is the enclosing class, so bare calls anywhere in its
        // declaration reach it.
        if (component.isRoute()) {
            return inOwnDeclaration(at, component);
        }

        return KotlinPropertyLocator.scopeFunctionOn(component.createCall())
                // A named receiver does not make bare calls reach the component.
                .filter(applied -> applied.receiverName() == null)
                .filter(applied -> applied.body() != null && PsiTreeUtil.isAncestor(applied.body(), at, false))
                .isPresent();
    }

}
