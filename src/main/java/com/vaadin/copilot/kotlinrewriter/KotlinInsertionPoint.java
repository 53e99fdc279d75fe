package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.exception.UnsupportedSourceLanguageException;
import com.vaadin.copilot.rewriter.SourceLanguage;
import com.vaadin.copilot.rewriter.TextEditBuffer;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnonymousInitializer;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtThisExpression;

/**
 * Where and how inserted lines are spliced into the source. The prefix is written before the first
 * line, each later line starts with a newline plus indent, and the suffix closes the text.
 */
record KotlinInsertionPoint(int offset, String prefix, String suffix, String indent) {

    /**
     * Each nesting level adds four spaces to the indentation of the line holding the enclosing
     * brace or member.
     */
    private static final String INDENT_STEP = "    ";

    /**
     * Finds where a new line configuring {@code component} belongs in {@code component.scope()}: after the last line
     * that configures it, else above the first line that attaches it, else after the last line, else just inside the
     * empty block. Without a block scope, the class's last {@code init} block is used, or a new one is created.
     */
    static KotlinInsertionPoint forComponent(KotlinComponentInfo component) {
        return forComponent(component, Set.of());
    }

    /**
     * As {@link #forComponent(KotlinComponentInfo)}, but treating {@code leaving} calls as already gone: a call about
     * to be removed neither anchors the new line nor counts as configuring {@code component}.
     */
    static KotlinInsertionPoint forComponent(KotlinComponentInfo component, Set<PsiElement> leaving) {
        var source = component.source().getSource();
        String variable = component.variableName();
        // A route component can still be reached through the implicit receiver, so only an unnamed
        // non-route component is refused.
        if (variable == null && !component.isRoute()) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "editing a " + component.type().getSimpleName() + " that is not assigned to a variable");
        }
        if (component.scope() instanceof KtBlockExpression block) {
            return inBlock(source, block, component, leaving);
        }
        // Any scope that is not a block must be a class or object. Any other type fails this cast.
        var scope = (KtClassOrObject) component.scope();
        var initBlock = initBlockOf(scope);
        if (initBlock.isPresent()) {
            return inBlock(source, initBlock.get(), component, leaving);
        }
        return newInitBlock(source, scope);
    }

    /**
     * Resolves where a brand-new child goes on {@code container}: right after the last statement that attaches to it,
     * so children keep the order they were added in.
     */
    static KotlinInsertionPoint forAppendInto(KotlinComponentInfo container) {
        refuseIfNothingCanAddressIt(container);
        String source = container.source().getSource();
        if (container.scope() instanceof KtBlockExpression block) {
            return afterTheLastAttach(source, block, container);
        }
        var scope = (KtClassOrObject) container.scope();
        var initBlock = initBlockOf(scope);
        if (initBlock.isPresent()) {
            return afterTheLastAttach(source, initBlock.get(), container);
        }
        return newInitBlock(source, scope);
    }

    /**
     * Refuses when {@code container} is neither a route nor assigned to a variable, since no statement could address
     * it.
     */
    static void refuseIfNothingCanAddressIt(KotlinComponentInfo container) {
        if (container.variableName() == null && !container.isRoute()) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "adding to a " + container.type().getSimpleName() + " that is not assigned to a variable");
        }
    }

    /**
     * After the last statement that attaches to {@code container}; after the last statement at all when none does;
     * immediately inside {@code block} when there is no statement to go after.
     */
    private static KotlinInsertionPoint afterTheLastAttach(String source, KtBlockExpression block,
            KotlinComponentInfo container) {
        var statements = block.getStatements();
        KtExpression lastAttaching = null;
        for (var statement : statements) {
            // Every statement is tested, so the last attaching one wins.
            if (attaches(statement, container)) {
                lastAttaching = statement;
            }
        }
        if (lastAttaching != null) {
            return after(source, lastAttaching);
        }
        if (!statements.isEmpty()) {
            return after(source, statements.get(statements.size() - 1));
        }
        return intoEmptyBlock(source, block);
    }

    void insert(TextEditBuffer edits, String... lines) {
        // For example, lines "a" and "b" with indent of eight spaces produce prefix + "a\n
        // b" + suffix. Lines must not contain their own newlines, or those lines lose the indent.
        edits.insert(offset, prefix + String.join("\n" + indent, lines) + suffix);
    }

    /**
     * The last {@code init} block of {@code declaration}, if it has one with a block body.
     */
    private static Optional<KtBlockExpression> initBlockOf(KtClassOrObject declaration) {
        KtClassBody body = declaration.getBody();
        if (body == null) {
            return Optional.empty();
        }
        var initializers = body.getAnonymousInitializers();
        if (initializers.isEmpty()) {
            return Optional.empty();
        }
        // An init block whose body is not a block is not used. A new init block is created
        // instead.
        KtExpression last = initializers.get(initializers.size() - 1).getBody();
        return last instanceof KtBlockExpression block ? Optional.of(block) : Optional.empty();
    }

    /**
     * Directly above the statement that attaches {@code component}, at that statement's indentation.
     */
    static KotlinInsertionPoint aboveTheAttachOf(KotlinComponentInfo component,
            KotlinAttachmentLocator.Attachment attachment) {
        // The attachment's statement must be a KtExpression, or this cast fails.
        return before(component.source().getSource(), (KtExpression) attachment.statement());
    }

    // region block placement

    private static KotlinInsertionPoint inBlock(String source, KtBlockExpression block, KotlinComponentInfo component,
            Set<PsiElement> leaving) {
        // Leaving statements are dropped before any test, so they can never be chosen as an
        // anchor.
        var statements = block.getStatements().stream().filter(statement -> !leaving.contains(statement)).toList();
        KtExpression lastConfiguring = null;
        KtExpression firstAttaching = null;
        // A configuring statement is never also taken as the first attaching one. Only the first
        // attach is kept, so the new line goes above the earliest use.
        for (var statement : statements) {
            if (configures(statement, component)) {
                lastConfiguring = statement;
            } else if (firstAttaching == null && attaches(statement, component)) {
                firstAttaching = statement;
            }
        }
        if (lastConfiguring != null) {
            return after(source, lastConfiguring);
        }
        if (firstAttaching != null) {
            return before(source, firstAttaching);
        }
        if (!statements.isEmpty()) {
            return after(source, statements.get(statements.size() - 1));
        }
        return intoEmptyBlock(source, block);
    }

    private static boolean configures(KtExpression statement, KotlinComponentInfo component) {
        String variable = component.variableName();
        if (variable == null) {
            return setsOnImplicitReceiver(statement);
        }
        // The declaration counts as configuring, so with no other setters the new line goes right
        // below it.
        if (statement == component.declaringProperty()) {
            return true;
        }
        return mentionsAsReceiver(statement, variable);
    }

    private static boolean attaches(KtExpression statement, KotlinComponentInfo component) {
        String variable = component.variableName();
        // An unassigned component is only attached by a bare add-style call such as add(x). A
        // qualified call like layout.add(x) is not a KtCallExpression, so it has no callee name
        // here.
        return variable == null ? calleeNameOf(statement).filter(ATTACHES_A_CHILD::contains).isPresent()
                : mentions(statement, variable);
    }

    /**
     * The callee names that count as attaching a child rather than configuring the receiver.
     */
    private static final Set<String> ATTACHES_A_CHILD = Set.of("add", "addAll", "addComponentAtIndex",
            "addComponentAsFirst");

    /**
     * Whether a statement sets a property on the enclosing object rather than on some other value -- the only kind of
     * statement that can refer to an unassigned component, because there is no name to write between it and the call.
     */
    private static boolean setsOnImplicitReceiver(KtExpression statement) {
        if (statement instanceof KtBinaryExpression assignment) {
            // Only plain "=" counts, so compound assignments such as "+=" are not settings. A
            // qualified left side targets some other object.
            return assignment.getOperationToken() == KtTokens.EQ
                    && !(assignment.getLeft() instanceof KtQualifiedExpression);
        }
        if (statement instanceof KtQualifiedExpression) {
            return rootsAtOwnMember(statement);
        }
        // A bare call other than an attaching one configures the enclosing object.
        return statement instanceof KtCallExpression
                && calleeNameOf(statement).filter(name -> !ATTACHES_A_CHILD.contains(name)).isPresent();
    }

    /**
     * Whether the statement's receiver chain starts at a bare name, at {@code this}, or at an argument-less
     * {@code getStyle()} call; any other call at the root returns something of its own.
     */
    private static boolean rootsAtOwnMember(KtExpression statement) {
        KtExpression current = statement;
        while (current instanceof KtQualifiedExpression qualified) {
            current = qualified.getReceiverExpression();
        }
        // getStyle() with no arguments returns the enclosing component's style, so a chain rooted
        // there still configures the enclosing object.
        if (current instanceof KtCallExpression call) {
            return call.getValueArguments().isEmpty()
                    && calleeNameOf(call).filter("getStyle"::equals).isPresent();
        }
        return current instanceof KtNameReferenceExpression || current instanceof KtThisExpression;
    }

    private static Optional<String> calleeNameOf(KtExpression statement) {
        if (statement instanceof KtCallExpression call) {
            PsiElement callee = call.getCalleeExpression();
            // The callee text is the bare name, for example "add" for add(button).
            return callee == null ? Optional.empty() : Optional.of(callee.getText());
        }
        return Optional.empty();
    }

    /**
     * Whether {@code statement} mentions {@code variable}, ignoring mentions inside a lambda the statement opens. The
     * test walks up from the reference instead of down onto each lambda, so it holds however deeply the statements are
     * nested.
     */
    private static boolean mentions(KtExpression statement, String variable) {
        return references(statement, variable).findAny().isPresent();
    }

    /**
     * Whether some mention of {@code variable} is the receiver of a call or property access, either directly or as the
     * selector in the middle of a qualified chain.
     */
    private static boolean mentionsAsReceiver(KtExpression statement, String variable) {
        return references(statement, variable).anyMatch(reference -> {
            PsiElement parent = reference.getParent();
            if (parent instanceof KtQualifiedExpression qualified) {
                if (qualified.getReceiverExpression() == reference) {
                    return true;
                }
                if (qualified.getSelectorExpression() == reference) {
                    PsiElement outerParent = qualified.getParent();
                    // This matches the middle of a chain. In this.button.setText(...), "button" is
                    // the selector of this.button, and that expression is the receiver of the
                    // outer call.
                    return outerParent instanceof KtQualifiedExpression outer
                            && outer.getReceiverExpression() == qualified;
                }
            }
            return false;
        });
    }

    private static Stream<KtNameReferenceExpression> references(KtExpression statement, String variable) {
        return PsiTreeUtil.findChildrenOfType(statement, KtNameReferenceExpression.class).stream()
                .filter(reference -> variable.equals(reference.getReferencedName()))
                .filter(reference -> !insideALambdaWithin(reference, statement));
    }

    private static boolean insideALambdaWithin(KtNameReferenceExpression reference, KtExpression statement) {
        // Only lambdas inside the statement hide a mention. A lambda that encloses the statement
        // itself is not a descendant of it, so it does not count.
        KtLambdaExpression lambda = PsiTreeUtil.getParentOfType(reference, KtLambdaExpression.class, true);
        return lambda != null && PsiTreeUtil.isAncestor(statement, lambda, false);
    }

    private static KotlinInsertionPoint after(String source, PsiElement statement) {
        int end = statement.getTextRange().getEndOffset();
        String indent = indentOf(source, statement.getTextOffset());
        // A comment written on the same line belongs to the statement, so the new line goes after it.
        int offset = onlyACommentFollows(source, end) ? endOfLine(source, end) : end;
        // When code follows on the same line, the suffix pushes it onto its own line at the
        // statement's indent.
        String suffix = restOfLineIsBlank(source, offset) ? "" : "\n" + indent;
        return new KotlinInsertionPoint(offset, "\n" + indent, suffix, indent);
    }

    private static KotlinInsertionPoint before(String source, PsiElement statement) {
        // The start of the text range, not the text offset, which for a declaration is its name.
        int statementStart = statement.getTextRange().getStartOffset();
        String indent = indentOf(source, statementStart);
        // If the statement starts its line, the new text goes in as a whole line above it. The
        // suffix "\n" ends that line, and the statement keeps its own indentation.
        if (isBlankBetween(source, startOfLine(source, statementStart), statementStart)) {
            return new KotlinInsertionPoint(startOfLine(source, statementStart), indent, "\n", indent);
        }
        // Otherwise the new text goes right before the statement, which moves onto a fresh line at
        // the same indent.
        return new KotlinInsertionPoint(statementStart, "", "\n" + indent, indent);
    }

    private static boolean isBlankBetween(String source, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!Character.isWhitespace(source.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static KotlinInsertionPoint intoEmptyBlock(String source, KtBlockExpression block) {
        // The block's start offset is its opening brace.
        return justInsideTheBrace(source, block.getTextRange().getStartOffset());
    }

    private static KotlinInsertionPoint justInsideTheBrace(String source, int openBrace) {
        String outerIndent = indentOf(source, openBrace);
        String indent = outerIndent + INDENT_STEP;
        int offset = openBrace + 1;
        // If code follows the brace on its line, as in "{ }", the rest of the line is moved down
        // to the outer indent.
        String suffix = restOfLineIsBlank(source, offset) ? "" : "\n" + outerIndent;
        return new KotlinInsertionPoint(offset, "\n" + indent, suffix, indent);
    }

    /**
     * Reaching the end of the source counts as a blank rest of line.
     */
    private static boolean restOfLineIsBlank(String source, int offset) {
        for (int i = offset; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                return true;
            }
            if (!Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    // endregion

    // region init creation

    /**
     * Creates an {@code init} block after the last declaration of the component's scope.
     */
    private static KotlinInsertionPoint newInitBlock(String source, KtClassOrObject declaration) {
        KtClassBody body = declaration.getBody();
        if (body == null) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "adding a property set to " + declaration.getName() + ", which has no class body");
        }
        PsiElement anchor = lastDeclarationIn(body);
        // With no declarations, the init block goes right after the body's "{".
        int after = anchor == null ? body.getTextRange().getStartOffset() + 1 : anchor.getTextRange().getEndOffset();
        int offset = onlyACommentFollows(source, after) ? endOfLine(source, after) : after;
        String memberIndent = anchor == null ? indentOf(source, body.getTextRange().getStartOffset()) + INDENT_STEP
                : indentOf(source, anchor.getTextOffset());
        String indent = memberIndent + INDENT_STEP;
        String closing = "\n" + memberIndent + "}";
        // For example, with member indent of four spaces this yields "\n\n    init {\n
        // <lines>\n    }". The "\n\n" leaves a blank line above the new block.
        String suffix = restOfLineIsBlank(source, offset) ? closing : closing + "\n" + memberIndent;
        return new KotlinInsertionPoint(offset, "\n\n" + memberIndent + "init {\n" + indent, suffix, indent);
    }

    /**
     * Finds where the declaration of {@code component} itself belongs: after the last property declared before the
     * first {@code init} block, or right after the class body's opening brace when there is none.
     */
    static KotlinInsertionPoint forPropertyDeclaration(KotlinComponentInfo component) {
        String source = component.source().getSource();
        // The scope itself, or the class that encloses it.
        KtClassOrObject declaration = component.scope() instanceof KtClassOrObject classOrObject
                ? classOrObject
                : PsiTreeUtil.getParentOfType(component.scope(), KtClassOrObject.class);
        if (declaration == null) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "declaring a component outside any class");
        }
        KtClassBody body = declaration.getBody();
        if (body == null) {
            throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                    "declaring a component in " + declaration.getName() + ", which has no class body");
        }
        PsiElement anchor = lastPropertyBeforeInit(body);
        if (anchor != null) {
            String indent = indentOf(source, anchor.getTextOffset());
            // A note on the declaration's own line documents that component, not whatever the new one
            // is placed above, so the line goes after it rather than in between.
            int afterAnchor = anchor.getTextRange().getEndOffset();
            int offset = onlyACommentFollows(source, afterAnchor) ? endOfLine(source, afterAnchor) : afterAnchor;
            String suffix = restOfLineIsBlank(source, offset) ? "" : "\n" + indent;
            return new KotlinInsertionPoint(offset, "\n" + indent, suffix, indent);
        }
        // No property declared yet: start one right after the opening brace.
        int brace = body.getTextRange().getStartOffset();
        KotlinInsertionPoint point = justInsideTheBrace(source, brace);
        // Leave a blank line between the new property and what follows, unless one is already there.
        if (!restOfLineIsBlank(source, brace + 1)) {
            return point;
        }
        // A "\n" suffix adds the blank line when the next line is not already blank.
        String suffix = startsWithABlankLine(source, endOfLine(source, brace)) ? "" : "\n";
        return new KotlinInsertionPoint(point.offset(), point.prefix(), suffix, point.indent());
    }

    /**
     * Whether only horizontal space and at most a {@code //} comment lie between {@code offset} and the end of the
     * line — i.e. a trailing note, which must stay with what it annotates.
     */
    private static boolean onlyACommentFollows(String source, int offset) {
        int cursor = offset;
        // Only spaces and tabs are skipped. Any other character ends the test unless it starts a
        // "//" comment.
        while (cursor < source.length() && (source.charAt(cursor) == ' ' || source.charAt(cursor) == '\t')) {
            cursor++;
        }
        // The end of the source counts as the end of the line.
        return cursor >= source.length() || source.charAt(cursor) == '\n' || source.startsWith("//", cursor);
    }

    /**
     * Whether {@code offset} is at a line break followed by an empty line.
     */
    private static boolean startsWithABlankLine(String source, int offset) {
        int cursor = offset;
        // The offset must sit exactly on a '\n'. Anything else, including the end of the source,
        // is not a blank line.
        if (cursor >= source.length() || source.charAt(cursor) != '\n') {
            return false;
        }
        cursor++;
        while (cursor < source.length() && (source.charAt(cursor) == ' ' || source.charAt(cursor) == '\t')) {
            cursor++;
        }
        return cursor < source.length() && source.charAt(cursor) == '\n';
    }

    /**
     * The property to declare the new component after: the last one declared before an {@code init} block, or the last
     * one at all when there is no {@code init} block.
     */
    private static PsiElement lastPropertyBeforeInit(KtClassBody body) {
        PsiElement last = null;
        for (KtDeclaration declaration : body.getDeclarations()) {
            // Declarations after the first init block are ignored, so the new property stays where
            // init can already read it.
            if (declaration instanceof KtAnonymousInitializer) {
                return last;
            }
            if (declaration instanceof KtProperty) {
                last = declaration;
            }
        }
        return last;
    }

    private static PsiElement lastDeclarationIn(KtClassBody body) {
        var declarations = body.getDeclarations();
        return declarations.isEmpty() ? null : declarations.get(declarations.size() - 1);
    }

    private static int startOfLine(String source, int offset) {
        // At offset 0, lastIndexOf searches from -1 and returns -1, so the result is 0.
        return source.lastIndexOf('\n', offset - 1) + 1;
    }

    private static int endOfLine(String source, int offset) {
        int newline = source.indexOf('\n', offset);
        if (newline == -1) {
            return source.length();
        }
        // The newline > 0 check keeps charAt from reading index -1.
        return newline > 0 && source.charAt(newline - 1) == '\r' ? newline - 1 : newline;
    }

    private static String indentOf(String source, int offset) {
        int start = startOfLine(source, offset);
        int cursor = start;
        // Only spaces and tabs count as indentation, so the result can be copied into new lines as
        // it is.
        while (cursor < source.length() && (source.charAt(cursor) == ' ' || source.charAt(cursor) == '\t')) {
            cursor++;
        }
        return source.substring(start, cursor);
    }

    // endregion
}
