package com.vaadin.copilot.javarewriter;

import com.github.javaparser.Position;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.nodeTypes.NodeWithBlockStmt;
import com.github.javaparser.ast.nodeTypes.NodeWithStatements;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.vaadin.copilot.IdentityHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Merges changes in a JavaParser AST to the original source code, while
 * retaining formatting and comments.
 * <p>
 * What is being kept as is:
 * <ul>
 * <li>Whitespace</li>
 * <li>Formatting</li>
 * <li>Comments</li>
 * </ul>
 * <p>
 * What is added/changed:
 * <ul>
 * <li>New lines compared to original source</li>
 * <li>New statements</li>
 * </ul>
 * <p>
 * What is removed:
 * <ul>
 * <li>New line if a statement is replaced</li>
 * </ul>
 */
public class JavaRewriterMerger {

    /**
     * Ordering is by line, then column. sorted() is stable, so changes at one position keep their
     * collection order: statements, declarations, imports, comments, parameters.
     */
    private record AddChange(LineColumn lineColumn, String text) implements Comparable<AddChange> {
        @Override
        public int compareTo(AddChange o) {
            int byLine = Integer.compare(lineColumn.line, o.lineColumn.line);
            return byLine != 0 ? byLine : Integer.compare(lineColumn.column, o.lineColumn.column);
        }
    }

    /**
     * Lines are 0-based, which is why every JavaParser line has 1 subtracted. The column is a
     * string index into that line.
     */
    private record LineColumn(int line, int column) {
        public boolean before(LineColumn endOfFile) {
            if (line < endOfFile.line) {
                return true;
            }
            return line == endOfFile.line && column < endOfFile.column;
        }
    }

    /**
     * Apply our modifications to the original source.
     *
     * @param addedOrModifiedNodes
     *            nodes we want to change or have added
     * @param removedRanges
     *            ranges of lines to remove from the source (so we don't end up
     *            with empty lines)
     * @param source
     *            original source code
     * @return updated source code
     */
    public static String apply(Set<Node> addedOrModifiedNodes, Set<Range> removedRanges, String source) {

        // Statements are held by identity because equal-looking statements, such as two identical
        // add(x) calls, must stay distinct.
        Set<Statement> addedStatements = new IdentityHashSet<>();
        Set<BodyDeclaration<?>> addedDeclarations = new HashSet<>();
        Set<ImportDeclaration> addedImports = new HashSet<>();
        Set<Comment> addedComments = new HashSet<>();
        Set<Parameter> addedParameters = new HashSet<>();

        List<Node> addedOrModified = new ArrayList<>(addedOrModifiedNodes);
        // A node whose ancestor is also in the set is dropped, because printing the ancestor
        // already prints it. Keeping it would insert the text twice.
        addedOrModified.removeIf(node -> {
            // could be sub child of some other added node
            var parent = node.getParentNode().orElse(null);
            while (parent != null) {
                if (addedOrModifiedNodes.contains(parent)) {
                    return true;
                }
                parent = parent.getParentNode().orElse(null);
            }
            return false;
        });
        // The check order matters. Because an enclosing statement wins over parameter and
        // declaration, an edit inside a method body reinserts only that statement, not the whole
        // method.
        addedOrModified.removeIf(node -> {
            // not part of a compilation unit should be ignored

            if (node instanceof Comment comment) {
                addedComments.add(comment);
                return true;
            }
            if (JavaRewriterUtil.findAncestor(node, CompilationUnit.class) == null) {
                return true;
            }

            // statement or fields/init can be added as added statements
            var statement = JavaRewriterUtil.findAncestor(node, Statement.class);
            if (statement != null) {
                // The comment is detached before printing so the reinserted statement does not
                // repeat the comment that stays in the source.
                statement.getComment().ifPresent(Comment::remove);
                addedStatements.add(statement);
                return true;
            }

            // A parameter can be added directly to the constructor
            if (node instanceof Parameter parameter) {
                addedParameters.add(parameter);
                return true;
            }
            var bodyDeclaration = JavaRewriterUtil.findAncestor(node, BodyDeclaration.class);
            if (bodyDeclaration != null) {
                addedDeclarations.add(bodyDeclaration);
                return true;
            }
            // Imports
            var importDeclaration = JavaRewriterUtil.findAncestor(node, ImportDeclaration.class);
            if (importDeclaration != null) {
                addedImports.add(importDeclaration);
                return true;
            }

            return false;
        });

        // Ranges become whole 0-based lines. For example, a range on lines 5 to 7 removes indexes
        // 4, 5 and 6, even if it covers only part of a line.
        Set<Integer> removedLines = removedRanges.stream().flatMap(JavaRewriterMerger::rangeToLines)
                .collect(Collectors.toSet());

        var addChanges = collectChanges(source, addedStatements, addedDeclarations, addedImports, addedComments,
                addedParameters).sorted().toList();

        return applyChanges(source, addChanges, removedLines);
    }

    @SafeVarargs
    private static Stream<AddChange> collectChanges(String source, Set<? extends Node>... collections) {
        Stream<AddChange> streams = Stream.empty();

        for (var collection : collections) {
            var mergedNodes = mergeConsecutiveNodes(collection);

            var stream = mergedNodes.stream().map(addedNode -> {
                // A run of adjacent siblings is inserted as one block at the first node's
                // position, with its nodes joined by newlines.
                LineColumn insertAt = findInsertPosition(addedNode.get(0), source);

                var text = addedNode.stream().map(node -> {
                    // Parameters after the first one are prefixed with ", "
                    if (node instanceof Parameter && !getPreviousSibling(node).isEmpty()) {
                        return ", " + node.toString();
                    }
                    return node.toString();
                }).collect(Collectors.joining("\n"));
                return new AddChange(insertAt, text);
            });
            streams = Stream.concat(streams, stream);
        }
        return streams;
    }

    private static Stream<Integer> rangeToLines(Range range) {
        // JavaParser ranges are 1-based and inclusive, while IntStream.range excludes its end,
        // hence the + 1. Lines 3 to 4 give indexes 2 and 3.
        return IntStream.range(range.begin.line - 1, range.end.line - 1 + 1).boxed();
    }

    /**
     * Each pass removes at least the seed node from the set, so the loop ends.
     */
    private static Set<List<Node>> mergeConsecutiveNodes(Set<? extends Node> nodes) {
        Set<List<Node>> merged = new IdentityHashSet<>();
        while (!nodes.isEmpty()) {
            var node = nodes.iterator().next();
            merged.add(getConsecutiveNodes(node, nodes));
        }
        return merged;
    }

    /**
     * The previous run is prepended and the next is appended, so the list stays in source order.
     */
    private static List<Node> getConsecutiveNodes(Node node, Set<? extends Node> nodes) {
        List<Node> list = new ArrayList<>();
        list.add(node);
        nodes.remove(node);

        var next = getNextSibling(node);
        var prev = getPreviousSibling(node);
        if (prev.isPresent() && nodes.contains(prev.get())) {
            list.addAll(0, getConsecutiveNodes(prev.get(), nodes));
        }
        if (next.isPresent() && nodes.contains(next.get())) {
            list.addAll(getConsecutiveNodes(next.get(), nodes));
        }
        return list;
    }

    private static String applyChanges(String source, List<AddChange> addChanges, Set<Integer> removedLines) {
        StringBuilder result = new StringBuilder();
        // String.split drops trailing empty strings, so a final newline yields no empty last
        // element.
        String[] sourceLines = source.split("\n");
        // This marks how far the original has been copied. The changes must arrive sorted for the
        // positions to grow.
        LineColumn nextFromOriginal = new LineColumn(0, 0);

        for (var addChange : addChanges) {
            LineColumn insertAt = addChange.lineColumn();
            writeLines(nextFromOriginal, insertAt, sourceLines, result, removedLines);
            result.append(addChange.text).append("\n");
            // The original text at insertAt is copied after the inserted block, so the insertion
            // lands before that text.
            nextFromOriginal = insertAt;
        }

        // The end position is the last line and its length. When the last insertion already sits
        // there, nothing more is copied.
        var endOfFile = new LineColumn(sourceLines.length - 1, sourceLines[sourceLines.length - 1].length());
        if (nextFromOriginal.before(endOfFile)) {
            writeLines(nextFromOriginal, endOfFile, sourceLines, result, removedLines);
        }
        return result.toString();
    }

    private static void writeLines(LineColumn startInclusive, LineColumn endInclusive, String[] from,
            StringBuilder to, Set<Integer> removedLines) {
        int firstFullLine = startInclusive.line();
        // A start line that is in removedLines is skipped completely, including the text after the
        // column. The text after the column ends its own line, as the inserted text before it does,
        // and stops at the end column when the end is on the same line.
        if (startInclusive.column() != 0 && !removedLines.contains(startInclusive.line())) {
            firstFullLine++;
            if (startInclusive.line() == endInclusive.line()) {
                to.append(from[startInclusive.line()], startInclusive.column(), endInclusive.column()).append("\n");
                return;
            }
            to.append(from[startInclusive.line()].substring(startInclusive.column())).append("\n");
        }
        for (int i = firstFullLine; i < endInclusive.line(); i++) {
            if (!removedLines.contains(i)) {
                to.append(from[i]).append("\n");
            }
        }

        // A column of 0 means the insertion goes before the whole end line, so none of that line
        // is copied yet.
        if (from.length > endInclusive.line() && endInclusive.column() > 0
                && !removedLines.contains(endInclusive.line())) {
            to.append(from[endInclusive.line()], 0, endInclusive.column()).append("\n");
        }
    }

    private static LineColumn findInsertPosition(Node nodeToInsert, String source) {

        var maybePrev = getPreviousSibling(nodeToInsert);
        var maybeParent = nodeToInsert.getParentNode();

        if (nodeToInsert instanceof Parameter) {
            if (maybePrev.isPresent()) {
                Optional<Range> maybePrevRange = maybePrev.get().getRange();

                if (maybePrevRange.isPresent()) {
                    // Insert after previous param in list
                    return new LineColumn(maybePrevRange.get().end.line - 1, maybePrevRange.get().end.column);
                }
            } else {
                // First in param list, insert right after the opening parenthesis found on the
                // first source line of the declaration
                if (maybeParent.isPresent()) {
                    var parent = maybeParent.get();

                    Optional<Range> parentRange = parent.getRange();
                    // Only parents implementing NodeWithBlockStmt, such as constructors, are
                    // handled here. Everything else falls through to the general rules.
                    if (parentRange.isPresent() && parent instanceof NodeWithBlockStmt<?> nodeWithBlockStmt) {
                        Position constructorStart = parentRange.get().begin;
                        String[] sourceLines = source.split("\n");
                        String constructorOriginalSource = sourceLines[constructorStart.line - 1];
                        return new LineColumn(constructorStart.line - 1,
                                constructorOriginalSource.indexOf("(") + 1);
                    }
                }
            }
        }

        if (maybeParent.isPresent()) {
            var parent = maybeParent.get();
            // Imports always go before the first existing import, whatever their previous sibling.
            if (maybePrev.isEmpty() || nodeToInsert instanceof ImportDeclaration) {
                // Node needs to be inserted as the first child (clazz, method) or first import

                Optional<Range> firstChildFromSource = getOrderedChildCollection(nodeToInsert, parent).stream()
                        .filter(child -> child.getRange().isPresent()).map(child -> child.getRange().get())
                        .findFirst();

                if (firstChildFromSource.isPresent()) {
                    // Column 0 puts the new text on its own lines before the first existing child.
                    return new LineColumn(firstChildFromSource.get().begin.line - 1, 0);
                } else {
                    if (parent instanceof ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
                        Optional<Range> range = classOrInterfaceDeclaration.getRange();
                        if (range.isPresent()) {
                            // Right before the closing curly brace of the class
                            return new LineColumn(range.get().end.line - 1, range.get().end.column - 1);
                        }
                    } else if (parent instanceof BlockStmt blockStmt) {
                        Optional<Range> range = blockStmt.getRange();
                        if (range.isPresent()) {
                            // Right before the closing curly brace of an empty block
                            return new LineColumn(range.get().end.line - 1, range.get().end.column - 1);
                        }
                    } else if (nodeToInsert instanceof ImportDeclaration) {
                        if (parent instanceof CompilationUnit compilationUnit) {
                            NodeList<TypeDeclaration<?>> types = compilationUnit.getTypes();
                            if (types.isEmpty()) {
                                // With no type declarations, imports go before the second line of
                                // the file.
                                return new LineColumn(1, 0);
                            } else {
                                Optional<Range> range = types.get(0).getRange();
                                if (range.isPresent()) {
                                    return new LineColumn(range.get().begin.line - 1, 0);
                                }
                            }
                        }
                    }
                    // This is reached when there is neither a positioned sibling nor a supported
                    // parent.
                    throw new IllegalArgumentException("Unclear where to add code for " + nodeToInsert);
                }
            }
        }

        if (maybePrev.isPresent()) {
            var prev = maybePrev.get();
            Optional<Range> prevRange = prev.getRange();
            if (prevRange.isPresent()) {
                // Insert on the line after the previous sibling
                return new LineColumn(prevRange.get().end.line, 0);
            }
        }

        if (nodeToInsert instanceof Comment comment) {
            var commentedNode = comment.getCommentedNode();
            if (commentedNode.isPresent()) {
                // A comment is placed where its commented node would be inserted.
                return findInsertPosition(commentedNode.get(), source);
            }
        }

        return new LineColumn(0, 0);
    }

    private static Optional<Node> getPreviousSibling(Node n) {
        return getSibling(n, -1);
    }

    private static Optional<Node> getNextSibling(Node n) {
        return getSibling(n, 1);
    }

    private static Optional<Node> getSibling(Node n, int i) {
        return n.getParentNode().flatMap(parent -> getSibling(getOrderedChildCollection(n, parent), n, i));
    }

    /**
     * The typed member, import, statement and parameter lists are in source order. Sibling lookup
     * relies on that order.
     */
    private static List<? extends Node> getOrderedChildCollection(Node n, Node parent) {
        if (n instanceof Statement && parent instanceof NodeWithStatements<?> nodeWithStatements) {
            return nodeWithStatements.getStatements();
        } else if (parent instanceof ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
            // childNodes is not ordered by source order
            return classOrInterfaceDeclaration.getMembers();
        } else if (parent instanceof CompilationUnit compilationUnit && n instanceof ImportDeclaration) {
            // childNodes is not ordered by source order
            return compilationUnit.getImports();
        } else if (n instanceof Parameter && parent instanceof CallableDeclaration<?> callableDeclaration) {
            return callableDeclaration.getParameters();
        }

        return parent.getChildNodes();
    }

    private static Optional<Node> getSibling(List<? extends Node> nodes, Node n, int i) {
        int index = -1;
        for (int k = 0; k < nodes.size(); k++) {
            // Lookup is by identity, since equals() is structural and would match a different,
            // equal-looking node.
            if (nodes.get(k) == n) { // Compare by identity
                index = k;
                break;
            }
        }
        if (index == -1) {
            // This throws when the node is missing from the collection chosen for its parent.
            throw new IllegalArgumentException("Node not found in parent");
        }
        int siblingIndex = index + i;
        if (siblingIndex >= 0 && siblingIndex < nodes.size()) {
            return Optional.of(nodes.get(siblingIndex));
        }
        return Optional.empty();
    }
}
