package com.vaadin.copilot.javarewriter;

import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

/**
 * A place in a block where statements are inserted: {@link #add(Statement)} inserts at the index and moves the index
 * past the new statement, so statements added one after another keep their order.
 */
public class InsertionPoint {

    private final BlockStmt block;
    private int index;

    /**
     * @param block the block to insert into
     * @param index the statement index to insert at; 0 inserts first, the number of statements appends
     */
    public InsertionPoint(BlockStmt block, int index) {
        this.block = block;
        this.index = index;
    }

    /** Inserts the statement at the index and moves the index past it. */
    public void add(Statement statement) {
        block.addStatement(index, statement);
        index++;
    }

    /** The block that statements are inserted into. */
    public BlockStmt getBlock() {
        return block;
    }

    /** The method, constructor or initializer that contains the block, or null. */
    public BodyDeclaration<?> getDeclaration() {
        return block == null ? null : JavaRewriterUtil.findAncestor(block, BodyDeclaration.class);
    }

    /**
     * The compilation unit that contains the block.
     *
     * @throws IllegalStateException if the block is not part of a compilation unit
     */
    public CompilationUnit getCompilationUnit() {
        return block.findCompilationUnit()
                .orElseThrow(() -> new IllegalStateException("The insertion point is not in a compilation unit"));
    }

    /**
     * Moves the index past one statement, e.g. after a statement was inserted before the insertion point by other
     * means.
     */
    public void incrementIndexByOne() {
        index++;
    }

    /**
     * Whether this insertion point comes after the other one in the source. In the same block the indexes are
     * compared, otherwise the source positions.
     */
    public boolean isAfter(InsertionPoint other) {
        if (block == other.block) {
            return index > other.index;
        }
        Position position = position();
        Position otherPosition = other.position();
        if (position == null || otherPosition == null) {
            return false;
        }
        return position.isAfter(otherPosition);
    }

    /**
     * A variable name based on the given one that is not used in the block yet.
     */
    public String getFreeVariableName(String name) {
        return JavaRewriterUtil.findFreeVariableName(name, block);
    }

    /** The source position of the insertion point: the end of the statement before it, or the block start. */
    private Position position() {
        Node before = index > 0 && index <= block.getStatements().size() ? block.getStatement(index - 1) : block;
        return (before == block ? before.getBegin() : before.getEnd()).orElse(null);
    }

    @Override
    public String toString() {
        return "InsertionPoint[index=" + index + ", block=" + block + "]";
    }
}
