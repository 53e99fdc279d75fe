package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.exception.UnsupportedSourceLanguageException;
import com.vaadin.copilot.rewriter.Code;
import com.vaadin.copilot.rewriter.SourceLanguage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import org.jetbrains.kotlin.KtNodeTypes;
import org.jetbrains.kotlin.com.intellij.psi.tree.IElementType;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtPrefixExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;

/**
 * Translates between runtime attribute values and Kotlin source text: renders a
 * value as a literal, and reduces Kotlin expressions back to values.
 */
final class KotlinLiterals {

    /**
     * Sentinel returned by the reducers when an expression has no single
     * value, as opposed to a legitimate {@code null} literal.
     */
    private static final Object NOT_REDUCIBLE = new Object();

    private KotlinLiterals() {
    }

    /**
     * Renders a runtime value as a Kotlin expression that evaluates to it,
     * using simple type names ({@link #requiredImport} names the imports these
     * need).
     *
     * @param value
     *            the value to render
     * @return Kotlin source text evaluating to the value
     * @throws UnsupportedSourceLanguageException
     *             for values with no safe Kotlin representation
     */
    static String render(Object value) {
        return render(value, false);
    }

    /**
     * Renders a runtime value as a Kotlin expression that evaluates to it.
     *
     * @param value
     *            the value to render
     * @param qualified
     *            whether type names are written fully qualified
     * @return Kotlin source text evaluating to the value
     * @throws UnsupportedSourceLanguageException
     *             for values with no safe Kotlin representation
     */
    static String render(Object value, boolean qualified) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String string) {
            return stringLiteral(string);
        }
        if (value instanceof Boolean || value instanceof Integer
                || value instanceof Double) {
            return String.valueOf(value);
        }
        if (value instanceof Long longValue) {
            // Kotlin reads an unsuffixed integer literal as Int when it fits, so the L suffix
            // keeps the value a Long, e.g. 5 becomes 5L.
            return longValue + "L";
        }
        if (value instanceof Float floatValue) {
            // Without the f suffix Kotlin reads 1.5 as a Double.
            return floatValue + "f";
        }
        if (value instanceof Character character) {
            return "'" + escape(String.valueOf(character), '\'') + "'";
        }
        if (value instanceof Byte byteValue) {
            // Kotlin has no Byte or Short literal, so the Int literal is converted, e.g.
            // 5.toByte().
            return byteValue + ".toByte()";
        }
        if (value instanceof Short shortValue) {
            return shortValue + ".toShort()";
        }
        if (value instanceof BigDecimal bigDecimal) {
            // The string constructor keeps the exact digits and scale, e.g. BigDecimal("1.50")
            // stays 1.50. Kotlin needs no new keyword.
            return typeName(BigDecimal.class, qualified) + "(\"" + bigDecimal
                    + "\")";
        }
        if (value instanceof BigInteger bigInteger) {
            return typeName(BigInteger.class, qualified) + "(\"" + bigInteger
                    + "\")";
        }
        if (value instanceof Enum<?> constant) {
            // The declaring class is used so that constants with their own bodies still name the
            // enum type and not an anonymous subclass.
            return typeName(constant.getDeclaringClass(), qualified) + "."
                    + constant.name();
        }
        if (value instanceof Code(String snippet)) {
            // A snippet is only written inline when it is a dotted
            // reference, never as arbitrary code.
            if (!isDottedReference(snippet)) {
                throw new UnsupportedSourceLanguageException(
                        SourceLanguage.KOTLIN,
                        "writing the value " + snippet);
            }
            return snippet;
        }
        throw new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN,
                "writing a value of type " + value.getClass().getSimpleName());
    }

    /**
     * Checks whether {@code snippet} is a dotted reference like
     * {@code Locators.BUTTON}, as opposed to an arbitrary string
     */
    private static boolean isDottedReference(String snippet) {
        if (snippet.isEmpty()) {
            return false;
        }
        // The -1 limit keeps empty trailing segments, so "a." and "a..b" are rejected. Without it,
        // "a.".split gives just ["a"].
        for (String segment : snippet.split("\\.", -1)) {
            if (segment.isEmpty()
                    || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                return false;
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A type's name, either fully qualified or simple. */
    private static String typeName(Class<?> type, boolean qualified) {
        // Nested classes come back as Outer$Inner, which Kotlin source writes as Outer.Inner.
        return qualified ? type.getName().replace('$', '.')
                : type.getSimpleName();
    }

    /**
     * The import a rendered value needs, if any.
     */
    static Optional<String> requiredImport(Object value) {
        if (value instanceof Enum<?> constant) {
            return Optional.of(typeName(constant.getDeclaringClass(), true));
        }
        if (value instanceof BigDecimal) {
            return Optional.of(BigDecimal.class.getName());
        }
        if (value instanceof BigInteger) {
            return Optional.of(BigInteger.class.getName());
        }
        return Optional.empty();
    }

    /**
     * Builds a Kotlin double-quoted string literal for a string.
     */
    static String stringLiteral(String text) {
        return "\"" + escape(text, '"') + "\"";
    }

    /**
     * Escapes {@code text} so it can be embedded in a Kotlin string literal
     * delimited by {@code quote}.
     */
    private static String escape(String text, char quote) {
        StringBuilder out = new StringBuilder(text.length() + 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\' -> out.append("\\\\");
            case '\n' -> out.append("\\n");
            case '\r' -> out.append("\\r");
            case '\t' -> out.append("\\t");
            case '\b' -> out.append("\\b");
            // A bare $ starts a string template in Kotlin, so it is escaped in both string and
            // char literals.
            case '$' -> out.append("\\$");
            default -> {
                // The delimiter is escaped only when it matches, so a ' inside a "..." literal is
                // written raw.
                if (c == quote) {
                    out.append('\\').append(c);
                } else if (Character.isISOControl(c)) {
                    out.append("\\u%04x".formatted((int) c));
                } else {
                    out.append(c);
                }
            }
            }
        }
        return out.toString();
    }

    /**
     * Reduces a Kotlin expression to the runtime value it evaluates to: string
     * literals and constants reduce to their value, anything else to a
     * {@link KotlinSourceExpression} wrapping its source text.
     *
     * @param expression
     *            the Kotlin expression to reduce
     * @return the value the expression evaluates to
     */
    static Object valueOf(KtExpression expression) {
        return valueOf(expression, null);
    }

    /**
     * Like {@link #valueOf(KtExpression)}, and additionally reduces references
     * to constants of the enum {@code valueType}: either qualified by a name
     * the file's imports resolve to {@code valueType}, or a bare name imported
     * as a member of it.
     *
     * @param expression
     *            the Kotlin expression to reduce
     * @param valueType
     *            the expected value type, or {@code null}
     * @return the value the expression evaluates to
     */
    static Object valueOf(KtExpression expression, Class<?> valueType) {
        // Literals are tried first, then enum constants, then the source text is wrapped. Checking
        // against the sentinel, not null, lets a null literal reduce to null.
        Object reduced = reduce(expression);
        if (reduced != NOT_REDUCIBLE) {
            return reduced;
        }
        Object constant = enumConstant(expression, valueType);
        if (constant != NOT_REDUCIBLE) {
            return constant;
        }
        return KotlinSourceExpression.of(expression);
    }

    /**
     * Reduces enum constant references against {@code valueType} and the
     * file's imports.
     */
    private static Object enumConstant(KtExpression expression,
            Class<?> valueType) {
        if (valueType == null || !valueType.isEnum()) {
            return NOT_REDUCIBLE;
        }
        if (expression instanceof KtDotQualifiedExpression qualified) {
            if (!(qualified.getSelectorExpression() instanceof KtNameReferenceExpression selector)) {
                return NOT_REDUCIBLE;
            }
            // Applies to Alignment.CENTER style references, and only when the receiver text
            // resolves through the imports to valueType.
            return KotlinImports.namesClass(expression.getContainingKtFile(),
                    qualified.getReceiverExpression().getText(),
                    valueType.getName())
                            ? constantNamed(valueType, selector.getReferencedName())
                            : NOT_REDUCIBLE;
        }
        if (expression instanceof KtNameReferenceExpression reference) {
            return KotlinImports
                    .importedMemberName(expression.getContainingKtFile(),
                            reference.getReferencedName(), valueType.getName())
                    .map(name -> constantNamed(valueType, name))
                    .orElse(NOT_REDUCIBLE);
        }
        return NOT_REDUCIBLE;
    }

    /**
     * Finds the constant a written name denotes, whether it is the constant's
     * name or its toString.
     */
    private static Object constantNamed(Class<?> enumType, String name) {
        Object[] constants = enumType.getEnumConstants();
        if (constants != null) {
            for (Object constant : constants) {
                Enum<?> value = (Enum<?>) constant;
                // Constants are checked in declaration order and the first whose name or toString
                // matches wins.
                if (value.name().equals(name) || value.toString().equals(name)) {
                    return value;
                }
            }
        }
        return NOT_REDUCIBLE;
    }

    private static Object reduce(KtExpression expression) {
        if (expression instanceof KtStringTemplateExpression template) {
            return stringValue(template);
        }
        if (expression instanceof KtConstantExpression constant) {
            return constantValue(constant);
        }
        // Kotlin parses -5 as unary minus applied to 5, so only a minus in front of a numeric
        // constant is folded. Any other prefix expression stays unreduced.
        if (expression instanceof KtPrefixExpression prefix
                && "-".equals(prefix.getOperationReference().getText())) {
            KtExpression operand = prefix.getBaseExpression();
            if (operand instanceof KtConstantExpression constant
                    && constantValue(constant) instanceof Number number) {
                return negate(number);
            }
        }
        return NOT_REDUCIBLE;
    }

    /**
     * Reads a string template made only of plain text, raw or escaped.
     * Returns {@link #NOT_REDUCIBLE} when there is interpolation.
     */
    private static Object stringValue(KtStringTemplateExpression template) {
        if (template.hasInterpolation()) {
            return NOT_REDUCIBLE;
        }
        String text = template.getText();
        // A raw string processes no escapes, so its content is returned as written. The length
        // check keeps a lone """ from matching as both opening and closing quotes.
        if (text.startsWith("\"\"\"") && text.endsWith("\"\"\"")
                && text.length() >= 6) {
            return text.substring(3, text.length() - 3);
        }
        if (text.length() >= 2 && text.startsWith("\"")
                && text.endsWith("\"")) {
            return unescape(text.substring(1, text.length() - 1));
        }
        return NOT_REDUCIBLE;
    }

    private static Object constantValue(KtConstantExpression constant) {
        IElementType type = constant.getNode().getElementType();
        String text = constant.getText();
        if (KtNodeTypes.BOOLEAN_CONSTANT.equals(type)) {
            return Boolean.valueOf(text);
        }
        if (KtNodeTypes.NULL.equals(type)) {
            // A null literal reduces to null, which is distinct from NOT_REDUCIBLE.
            return null;
        }
        if (KtNodeTypes.INTEGER_CONSTANT.equals(type)) {
            return integerValue(text);
        }
        if (KtNodeTypes.FLOAT_CONSTANT.equals(type)) {
            return floatingValue(text);
        }
        if (KtNodeTypes.CHARACTER_CONSTANT.equals(type)) {
            // For example, the text '\n' is unquoted to \n and then unescaped to a newline.
            String unquoted = text.length() >= 2
                    ? text.substring(1, text.length() - 1)
                    : text;
            String unescaped = unescape(unquoted);
            return unescaped.isEmpty() ? NOT_REDUCIBLE
                    : Character.valueOf(unescaped.charAt(0));
        }
        return NOT_REDUCIBLE;
    }

    private static Object integerValue(String text) {
        // Digit separators are dropped, e.g. 1_000_000 becomes 1000000.
        String digits = text.replace("_", "");
        boolean isLong = digits.endsWith("L") || digits.endsWith("l");
        if (isLong) {
            digits = digits.substring(0, digits.length() - 1);
        }
        try {
            // Long.decode accepts a 0x prefix, so 0xFF gives 255. Binary literals and unsigned
            // suffixes fail to decode and stay unreduced.
            long value = Long.decode(digits);
            // Like Kotlin, an unsuffixed literal is an Int when it fits and a Long otherwise, e.g.
            // 3000000000 becomes a Long.
            if (!isLong && value >= Integer.MIN_VALUE
                    && value <= Integer.MAX_VALUE) {
                return (int) value;
            }
            return value;
        } catch (NumberFormatException e) {
            return NOT_REDUCIBLE;
        }
    }

    private static Object floatingValue(String text) {
        String digits = text.replace("_", "");
        boolean isFloat = digits.endsWith("f") || digits.endsWith("F");
        if (isFloat) {
            digits = digits.substring(0, digits.length() - 1);
        }
        try {
            if (isFloat) {
                return Float.valueOf(digits);
            }
            return Double.valueOf(digits);
        } catch (NumberFormatException e) {
            return NOT_REDUCIBLE;
        }
    }

    /**
     * Each branch keeps the boxed type, so a negated Integer stays an Integer. The four branches
     * cover every type the numeric parsers here return.
     */
    private static Object negate(Number number) {
        if (number instanceof Integer value) {
            return -value;
        }
        if (number instanceof Long value) {
            return -value;
        }
        if (number instanceof Float value) {
            return -value;
        }
        if (number instanceof Double value) {
            return -value;
        }
        return number;
    }

    /**
     * Resolves Kotlin escape sequences in the characters of a literal.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i++);
            // A trailing lone backslash is kept as a literal character.
            if (c != '\\' || i >= text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(i++);
            switch (next) {
            case 'n' -> out.append('\n');
            case 't' -> out.append('\t');
            case 'r' -> out.append('\r');
            case 'b' -> out.append('\b');
            case '0' -> out.append('\0');
            case 'u' -> {
                if (i + 4 <= text.length()) {
                    out.append(
                            (char) Integer.parseInt(text.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    out.append(next);
                }
            }
            // Escaped quotes, backslash and $ resolve to the character itself, e.g. \$ becomes $.
            default -> out.append(next);
            }
        }
        return out.toString();
    }
}
