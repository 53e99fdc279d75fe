package com.vaadin.copilot.kotlinrewriter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtImportDirective;
import org.jetbrains.kotlin.psi.KtImportList;
import org.jetbrains.kotlin.psi.KtPackageDirective;

/**
 * Adds and inspects the imports of a Kotlin source.
 */
final class KotlinImports {

    private KotlinImports() {
    }

    /** Ensures the qualified import is present, appending it to the file's import block once. */
    static void ensure(KotlinSource source, String qualifiedName) {
        // Nested class names use '$'; Kotlin imports use dots, e.g. "a.Outer$Inner" becomes
        // "a.Outer.Inner".
        String importName = qualifiedName.replace('$', '.');
        KtFile file = source.getKtFile();
        // Read before this call queues anything, so it tells whether this is the first import
        // added in the operation.
        boolean firstOfThisOperation = !source.hasAddedAnImport();
        // An aliased import of the same name does not count, so the plain import is still added.
        if (alreadyImported(file, importName) || source.alreadyAddedImport(importName)) {
            return;
        }
        String statement = "import " + importName;
        KtImportList importList = file.getImportList();
        PsiElement last = lastImportIn(importList);
        if (last != null) {
            // New imports go right after the last existing one, each on its own line.
            source.getEdits().insert(last.getTextRange().getEndOffset(), "\n" + statement);
            return;
        }
        // No imports yet: place after the package directive (new block when the first addition of this operation),
        // else at the top of the file.
        KtPackageDirective packageDirective = file.getPackageDirective();
        // With no package line, or an empty one, the import goes at offset 0 with a trailing
        // newline.
        if (packageDirective == null || packageDirective.getText().isEmpty()) {
            source.getEdits().insert(0, statement + "\n");
            return;
        }
        // Only the first import of the operation adds a blank line after the package; later ones
        // at the same offset use one newline, so the block gets a single blank line.
        String separator = firstOfThisOperation ? "\n\n" : "\n";
        source.getEdits().insert(packageDirective.getTextRange().getEndOffset(), separator + statement);
    }

    /**
     * Whether the simple name of {@code qualifiedName} is taken by a different unaliased import in the file, or by a
     * different import this same operation has already queued.
     */
    static boolean simpleNameIsTaken(KotlinSource source, String qualifiedName) {
        String importName = qualifiedName.replace('$', '.');
        // With no dot, lastIndexOf gives -1 and the whole name is kept; "a.b.C" gives "C".
        String simpleName = importName.substring(importName.lastIndexOf('.') + 1);
        // queued by this operation (not yet written anywhere)
        boolean queuedByThisOperation = source.importsAddedSoFar().stream().anyMatch(
                added -> !importName.equals(added) && simpleName.equals(added.substring(added.lastIndexOf('.') + 1)));
        if (queuedByThisOperation) {
            return true;
        }
        // already present in the file
        return source.getKtFile().getImportDirectives().stream().anyMatch(directive -> {
            FqName name = directive.getImportedFqName();
            // Aliased imports do not take the simple name, and an import of this exact class is
            // not a conflict.
            return directive.getAliasName() == null && name != null && simpleName.equals(name.shortName().asString())
                    && !importName.equals(name.asString());
        });
    }

    /**
     * Whether {@code text} -- an expression or a function-call name -- names {@code qualifiedName}: by its own simple
     * name, or by an import alias the file binds to it.
     */
    static boolean namesClass(KtFile file, String text, String qualifiedName) {
        String importName = qualifiedName.replace('$', '.');
        String simpleName = simpleNameOf(importName);
        // Whitespace is dropped so "a . B" compares as "a.B". The match is by simple name only, so
        // "x.Button" counts for "com.y.Button".
        String expression = text.replaceAll("\\s", "");
        if (simpleName.equals(simpleNameOf(expression))) {
            return true;
        }
        // Only an unqualified reference can be an import alias of the class.
        return expression.indexOf('.') < 0
                && file.getImportDirectives().stream()
                        .anyMatch(directive -> {
                            FqName name = directive.getImportedFqName();
                            return expression.equals(directive.getAliasName())
                                    && name != null
                                    && importName.equals(name.asString());
                        });
    }

    /**
     * The name of the member of {@code qualifiedName} that the file imports as {@code reference}, either under the
     * member's own name or an import alias. Empty when the file binds no such member to {@code reference}.
     */
    static Optional<String> importedMemberName(KtFile file, String reference, String qualifiedName) {
        String importName = qualifiedName.replace('$', '.');
        return file.getImportDirectives().stream().map(directive -> {
            FqName name = directive.getImportedFqName();
            if (name == null) {
                return null;
            }
            String imported = name.asString();
            int dot = imported.lastIndexOf('.');
            // Only direct members count: the text before the last dot must equal the class name
            // exactly.
            if (dot < 0 || !importName.equals(imported.substring(0, dot))) {
                return null;
            }
            String memberName = imported.substring(dot + 1);
            // An alias replaces the member's own name as the reference.
            String boundTo = directive.getAliasName() == null ? memberName : directive.getAliasName();
            return reference.equals(boundTo) ? memberName : null;
        }).filter(Objects::nonNull).findFirst();
    }

    private static String simpleNameOf(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static boolean alreadyImported(KtFile file, String importName) {
        return file.getImportDirectives().stream().anyMatch(directive -> {
            FqName name = directive.getImportedFqName();
            return directive.getAliasName() == null && name != null && importName.equals(name.asString());
        });
    }

    private static PsiElement lastImportIn(KtImportList importList) {
        if (importList == null) {
            return null;
        }
        List<KtImportDirective> directives = importList.getImports();
        return directives.isEmpty() ? null : directives.get(directives.size() - 1);
    }
}
