/*
 * Applies a caller-supplied list of AST modifications to a Java source file, reading and writing
 * through the project manager so that the write carries an undo label. The source is parsed, the
 * modifications are sorted and applied in that order, and their source offsets are summed. The
 * tree is then reprinted with lexical preservation, which keeps the original formatting of text
 * that was not touched.
 */
package com.vaadin.copilot.plugins.themeeditor;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.vaadin.copilot.ProjectManager;
import com.vaadin.copilot.ide.CopilotIDEPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class CopilotEditor extends Editor {

    private static final String COPILOT_FILE_UPDATE_UNDO_LABEL = CopilotIDEPlugin.undoLabel("File Update");
    protected final ProjectManager projectManager;

    public CopilotEditor(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public int modifyClass(File f, Function<CompilationUnit, List<Modification>> modifier) {
        try {
            String source = projectManager.readFile(f);

            CompilationUnit cu = parseSource(source);

            List<Modification> mods = modifier.apply(cu);

            // Sorting puts the modifications in their natural order before any of them runs, so
            // the order they are applied in does not depend on the order the modifier produced
            // them.
            Collections.sort(mods);

            int sourceOffset = 0;
            for (Modification mod : mods) {
                mod.apply();
                // The result is the sum of each modification's offset; for example, offsets 2 and
                // 3 return 5.
                sourceOffset += mod.sourceOffset();
            }

            String newSource = LexicalPreservingPrinter.print(cu);

            // Identical printed text means no modification changed anything, so the method throws
            // instead of writing an unchanged file.
            if (newSource.equals(source)) {
                throw new UnsupportedOperationException("Unable to edit file");
            }

            projectManager.writeFile(f, COPILOT_FILE_UPDATE_UNDO_LABEL, newSource);

            return sourceOffset;
        } catch (IOException e) {
            // Read or write failures are rethrown unchecked, and no offset is returned.
            throw new UnsupportedOperationException(e);
        }
    }
}
