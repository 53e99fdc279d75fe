/*
 * Records the edits made to a JavaParser AST as two sets: nodes that were added or modified, and
 * source ranges whose lines must be dropped. Each change callback decides whether the changed node
 * itself, or the enclosing statement, field or parent expression, should be re-emitted. It also
 * decides which original lines disappear. Both sets are read through the getters and match the
 * inputs of JavaRewriterMerger.apply. Only changes reported after the observer is registered on
 * the nodes end up in the sets.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.observer.AstObserver;
import com.github.javaparser.ast.observer.ObservableProperty;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.vaadin.copilot.IdentityHashSet;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A JavaParser observer that observes changes we want to support.
 */
public class JavaRewriterObserver implements AstObserver {
    /**
     * JavaParser ranges use 1-based lines; the merger turns each range into zero-based line
     * indices and skips those lines when copying the original source.
     */
    private final Set<Range> removedRanges = new HashSet<>();
    /**
     * Identity-based because JavaParser nodes compare structurally, so two identical new
     * statements would otherwise collapse into one entry.
     */
    private final Set<Node> addedOrModifiedNodes = new IdentityHashSet<>();

    @Override
    public void propertyChange(Node observedNode, ObservableProperty property, Object oldValue, Object newValue) {
        // Clearing a comment gives a null newValue and records nothing; a new comment is later
        // placed by the merger near its commented node.
        if (property == ObservableProperty.COMMENT && newValue instanceof Comment comment) {
            addedOrModifiedNodes.add(comment);
        } else if (property == ObservableProperty.NAME) {
            // replacing a name: remove the enclosing statement/field since it will
            // be reconstructed
            markRemoved(observedNode);
            addedOrModifiedNodes.add(observedNode);
        } else if (property == ObservableProperty.ARGUMENTS) {
            // arguments changed, keeping the parent node
            addedOrModifiedNodes.add(observedNode);
        } else if (property == ObservableProperty.TYPE_ARGUMENTS) {
            // reconstruct the full enclosing statement/field
            markRemoved(observedNode);
            addedOrModifiedNodes.add(observedNode);
        }
    }

    @Override
    public void parentChange(Node observedNode, Node previousParent, Node newParent) {
        // A detached node only removes its enclosing statement or field lines. Any other parent
        // change records the node, so the merger inserts it next to its previous sibling.
        if (newParent == null) {
            markRemoved(observedNode);
        } else {
            addedOrModifiedNodes.add(observedNode);
        }
    }

    @Override
    public void listChange(NodeList<?> observedNode, ListChangeType type, int index, Node nodeAddedOrRemoved) {

        Node parentNode = observedNode.getParentNode().orElse(null);

        if (parentNode != null) {
            if (parentNode instanceof CompilationUnit || parentNode instanceof ClassOrInterfaceDeclaration
                    || parentNode instanceof BlockStmt || parentNode instanceof ConstructorDeclaration) {
                // A field removed from a class only drops its lines, and the early return keeps it
                // out of the added set.
                if (nodeAddedOrRemoved instanceof FieldDeclaration
                        && parentNode instanceof ClassOrInterfaceDeclaration
                        && type.equals(ListChangeType.REMOVAL)) {
                    nodeAddedOrRemoved.getRange().ifPresent(removedRanges::add);

                    return;
                }
            } else {
                // list changes deeper in the AST are not tracked individually;
                // the whole parent node is replaced instead
                markRemoved(parentNode);
                addedOrModifiedNodes.add(parentNode);
                return;
            }
        }

        // type list changes of a class declaration are not tracked here
        if (nodeAddedOrRemoved instanceof ClassOrInterfaceType && parentNode instanceof ClassOrInterfaceDeclaration) {
            return;
        }

        // In top-level lists only additions are recorded; removals other than class fields leave
        // no entry.
        if (type == ListChangeType.ADDITION) {
            addedOrModifiedNodes.add(nodeAddedOrRemoved);
        }
    }

    @Override
    public void listReplacement(NodeList<?> observedNode, int index, Node oldNode, Node newNode) {
        // The old node's enclosing lines go away, and the new node is written out in their place.
        markRemoved(oldNode);
        addedOrModifiedNodes.add(newNode);
    }

    private void markRemoved(Node node) {
        // mark the ranges of the enclosing statement and field as removed
        Optional.ofNullable(JavaRewriterUtil.findAncestor(node, Statement.class))
                .flatMap(Node::getRange)
                .ifPresent(removedRanges::add);

        // A node inside a field initializer has no statement ancestor, so the field range is what
        // removes its lines.
        Optional.ofNullable(JavaRewriterUtil.findAncestor(node, FieldDeclaration.class))
                .flatMap(Node::getRange)
                .ifPresent(removedRanges::add);

        // methods and annotations are removed as a whole
        if (node instanceof MethodDeclaration) {
            node.getRange().ifPresent(removedRanges::add);
        }

        if (node instanceof AnnotationExpr) {
            node.getRange().ifPresent(removedRanges::add);
        }
    }

    /**
     * Returns the live set rather than a copy, so changes made later still show up through it.
     */
    public Set<Node> getAddedOrModifiedNodes() {
        return addedOrModifiedNodes;
    }

    public Set<Range> getRemovedRanges() {
        return removedRanges;
    }
}
