package com.vaadin.copilot.javarewriter;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.DataKey;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;
import com.vaadin.copilot.Copilot;
import com.vaadin.copilot.rewriter.ParsedSource;
import com.vaadin.copilot.rewriter.SourceLanguage;

import java.io.File;

/**
 * A parsed Java file, or snippet. Changes are made to its compilation unit and merged back into the
 * original text by {@link #getResult()}, keeping the formatting of what was not changed.
 */
public class JavaSource implements ParsedSource {

    /**
     * A type argument with this name is removed from the result, leaving the diamond operator.
     */
    public static final String DELETE_THIS_MARKER = "VAADIN_COPILOT_DELETE_THIS";

    /**
     * Data key under which the compilation unit holds the source it was parsed from.
     */
    public static final DataKey<JavaSource> DATA_KEY = new DataKey<>() {
    };

    private final File file;
    private final String source;
    private final CompilationUnit compilationUnit;
    private final JavaRewriterObserver observer = new JavaRewriterObserver();
    private final boolean lexicalPreservation;
    private boolean written;

    /**
     * Parses a source.
     *
     * @param file
     *            the file the source was read from, or null for a snippet
     * @param source
     *            the Java source
     * @param readOnly
     *            true when the source is only read: no changes are tracked
     * @throws ParseProblemException
     *             if the source does not parse
     */
    public JavaSource(File file, String source, boolean readOnly) {
        this(file, source, readOnly, false);
    }

    /**
     * Parses a source.
     *
     * @param file
     *            the file the source was read from, or null for a snippet
     * @param source
     *            the Java source
     * @param readOnly
     *            true when the source is only read: no changes are tracked
     * @param lexicalPreservation
     *            true to print the result with JavaParser's lexical preserving printer instead of
     *            merging the tracked changes
     * @throws ParseProblemException
     *             if the source does not parse
     */
    public JavaSource(File file, String source, boolean readOnly, boolean lexicalPreservation) {
        this.file = file;
        this.source = source;
        this.lexicalPreservation = lexicalPreservation;
        ParserConfiguration configuration = new ParserConfiguration().setLanguageLevel(Copilot.LANGUAGE_LEVEL)
                .setSymbolResolver(new JavaSymbolSolver(new ReflectionTypeSolver(false)));
        ParseResult<CompilationUnit> parsed = new JavaParser(configuration).parse(source);
        if (!parsed.isSuccessful() || parsed.getResult().isEmpty()) {
            throw new ParseProblemException(parsed.getProblems());
        }
        compilationUnit = parsed.getResult().get();
        compilationUnit.setData(DATA_KEY, this);
        if (lexicalPreservation) {
            LexicalPreservingPrinter.setup(compilationUnit);
        }
        if (!readOnly) {
            compilationUnit.registerForSubtree(observer);
        }
    }

    public CompilationUnit getCompilationUnit() {
        return compilationUnit;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getResult() {
        String result = lexicalPreservation ? LexicalPreservingPrinter.print(compilationUnit)
                : JavaRewriterMerger.apply(observer.getAddedOrModifiedNodes(), observer.getRemovedRanges(), source);
        return result.replace("<" + DELETE_THIS_MARKER + ">", "<>");
    }

    @Override
    public SourceLanguage getLanguage() {
        return SourceLanguage.JAVA;
    }

    @Override
    public boolean isChanged() {
        return !observer.getAddedOrModifiedNodes().isEmpty() || !observer.getRemovedRanges().isEmpty();
    }

    @Override
    public boolean isWritten() {
        return written;
    }

    @Override
    public void setWritten(boolean written) {
        this.written = written;
    }

    @Override
    public int getFirstModifiedRow() {
        if (!isChanged()) {
            return -1;
        }
        String[] before = source.split("\n", -1);
        String[] after = getResult().split("\n", -1);
        for (int row = 0; row < Math.min(before.length, after.length); row++) {
            if (!before[row].equals(after[row])) {
                return row + 1;
            }
        }
        return before.length == after.length ? -1 : Math.min(before.length, after.length) + 1;
    }
}
