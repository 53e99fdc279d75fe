/*
 * Rewrites Java source for components that show items from a data provider, in two directions. An
 * instance edits existing code: the constructor resolves the parent component's source info, and
 * handleSetComponentProperty finds the argument that produced the selected item, in the parent's
 * setItems call or its constructor, and replaces it with a new label. The static
 * handleDataStatementsAndClearDataProps generates code instead: from item children or the items
 * property it ensures a record type, makes it the type argument of the field or variable, and
 * inserts setItems plus related statements at an insertion point. TreeGrid output also adds a
 * children method to the enclosing class.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.internal.ComponentTracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class JavaDataProviderHandler {

    /**
     * Accepted as the only editable property, and used as the key in child props, item maps and
     * the reflected item class.
     */
    private static final String LABEL_KEY = "label";
    private static final String VALUE_KEY = "value";
    /**
     * Used only as a key in props and item maps; reflection on existing items looks for a field
     * named "enabled" instead.
     */
    private static final String DISABLED_KEY = "disabled";

    /**
     * A created component as the data statements need it: the expression that refers to it, the declared type of its
     * field or variable (type arguments are added to it) and the creation expression that initializes it.
     *
     * @param reference   the name of the field or variable, e.g. {@code grid}
     * @param type        the declared type of the field or variable
     * @param initializer the creation expression of the component
     */
    public record FieldOrVariable(Expression reference, ClassOrInterfaceType type, ObjectCreationExpr initializer) {
    }

    /**
     * The tracked component being edited; its private item field and its parent are read from
     * here.
     */
    private final ComponentTypeAndSourceLocation typeAndSourceLocation;
    /**
     * Resolved once in the constructor; it supplies the setItems call, the constructor fallback
     * and the JavaSource returned after an edit.
     */
    private final ComponentInfo parentInfo;

    public JavaDataProviderHandler(JavaFileSourceProvider javaFileSourceProvider,
            ComponentTypeAndSourceLocation typeAndSourceLocation, ExceptionReportCreator exceptionReportCreator)
            throws IOException {
        this.typeAndSourceLocation = typeAndSourceLocation;
        ComponentTypeAndSourceLocation parent = typeAndSourceLocation.parent();
        if (parent == null) {
            throw new IllegalArgumentException("Could not find the parent of the component");
        }
        // May throw IOException while reading the parent's source; the result is also registered
        // with the report creator.
        this.parentInfo = new ComponentInfoFinder(javaFileSourceProvider, parent).find();
        exceptionReportCreator.addComponentInfo(parentInfo);
    }

    /**
     * Both locations (create and attach) must belong to the com.vaadin.flow.data.provider package.
     */
    public static boolean isDataProviderItemChange(ComponentTypeAndSourceLocation componentTypeAndSourceLocation) {
        ComponentTracker.Location createLocation = componentTypeAndSourceLocation.createLocation();
        ComponentTracker.Location attachLocation = componentTypeAndSourceLocation.attachLocation();
        // Without both locations the origin cannot be checked, so the component is not treated as
        // a data-provider item.
        if (createLocation == null || attachLocation == null) {
            return false;

        }
        // A prefix match, so classes in subpackages of that package also qualify.
        return createLocation.className().startsWith("com.vaadin.flow.data.provider")
                && attachLocation.className().startsWith("com.vaadin.flow.data.provider");
    }

    public JavaSource handleSetComponentProperty(JavaFileSourceProvider javaFileSourceProvider, String property,
            String value) {
        if (!LABEL_KEY.equals(property)) {
            throw new IllegalArgumentException("Unknown property" + property);
        }

        // The item is read by reflection from the component's private "item" field, and getItem
        // throws if it is missing.
        Component component = typeAndSourceLocation.component();
        Object item = getItem(component);
        // Only the first setItems call found among the parent's method call statements is
        // searched; later calls are ignored.
        Optional<MethodCallExpr> setItemsCall = JavaRewriterUtil.findMethodCallStatements(parentInfo)
                .stream()
                .filter(f -> f.getNameAsString().equals("setItems"))
                .findFirst();
        final Expression expressionToReplace;
        if (setItemsCall.isPresent()) {
            expressionToReplace = findItemExpression(setItemsCall.get(), item);
        } else {
            // With no setItems call, the items are taken from the parent's constructor arguments,
            // and getCreateInfoOrThrow throws if the parent has no creation info.
            expressionToReplace = findItemExpression(parentInfo.getCreateInfoOrThrow().getObjectCreationExpr(), item);
        }

        // A null result means no argument matched, or the matched item had no label-value form to
        // look up.
        if (expressionToReplace == null) {
            throw new IllegalArgumentException("Could not find node to replace");
        }

        // A label-value match is a record creation. If its value argument reads the same as its
        // label, both are replaced, so new X("Apple", "Apple") stays consistent after the label
        // changes.
        if (expressionToReplace.isObjectCreationExpr()) {
            // we can try here replace both label and value, if they are matching
            NodeList<Expression> arguments = expressionToReplace.asObjectCreationExpr().getArguments();
            Expression labelArg = arguments.get(0);
            Expression valueArg = arguments.get(1);
            // Equality is decided before the label is replaced, because afterwards the label
            // argument no longer holds the old text.
            boolean valueEqualsToLabel = JavaRewriterUtil.equalsByNameAsString(labelArg, valueArg);
            Expression newExpression = JavaRewriterUtil.toExpression(value);
            boolean replace = labelArg.replace(newExpression);
            if (!replace) {
                throw new IllegalArgumentException("Could not replace label expression");
            }
            if (valueEqualsToLabel) {
                replace = valueArg.replace(newExpression);
                if (!replace) {
                    throw new IllegalArgumentException("Could not replace value expression");
                }
            }
        } else {
            Expression expression = JavaRewriterUtil.toExpression(value);
            boolean replace = expressionToReplace.replace(expression);
            if (!replace) {
                throw new IllegalArgumentException("Could not replace expression");
            }
        }
        // The edited expression lives inside the parent's parsed tree, so the parent's JavaSource
        // already contains the change.
        return parentInfo.getCreateInfoOrThrow().getJavaSource();
    }

    /**
     * Returns the argument node that produced the item, or null. Record-like items are matched on
     * their label and value literals. Any other item is turned into an expression and matched by
     * resolved type and text, and the first such argument wins.
     */
    private Expression findItemExpression(Expression searchExpression, Object item) {
        List<Expression> argsToSearch = new ArrayList<>();

        if (searchExpression.isMethodCallExpr()) {
            // search in setItems()
            argsToSearch = new ArrayList<>(searchExpression.asMethodCallExpr().getArguments());
        } else if (searchExpression.isObjectCreationExpr()) {
            // for constructor items: the first argument is skipped
            argsToSearch = new ArrayList<>(searchExpression.asObjectCreationExpr().getArguments());
            // The guard keeps a constructor with no arguments from throwing on removal.
            if (!argsToSearch.isEmpty()) {
                argsToSearch.remove(0);
            }
        }

        // A present record means the item has the label, value and enabled shape, so only that
        // path is tried and the plain comparison below is skipped.
        Optional<LabelValueDisabled> labelValueRecordOptional = getLabelValueRecord(item);

        if (labelValueRecordOptional.isPresent()) {
            // we try to find label-value pair
            LabelValueDisabled labelValueRecord = labelValueRecordOptional.get();
            List<Expression> foundArgs = new ArrayList<>();
            // only ObjectCreationExprs can contain label-value pairs
            List<ObjectCreationExpr> objectCreationExprs = argsToSearch.stream()
                    .filter(expression -> expression.isObjectCreationExpr() &&
                            expression.asObjectCreationExpr().getArguments().size() > 1)
                    .map(Expression::asObjectCreationExpr)
                    .toList();
            for (ObjectCreationExpr objectCreationExpr : objectCreationExprs) {
                Expression maybeLabelNode = objectCreationExpr.getArguments().get(0);
                Expression maybeValueNode = objectCreationExpr.getArguments().get(1);
                // Example: an item with label "A" and value "a" matches new R("A", "a") and new
                // R("A", "a", false). The enabled flag is not compared, and the label must be a
                // string literal.
                if (maybeLabelNode.isStringLiteralExpr()
                        && JavaRewriterUtil.equalsByNameAsString(
                        maybeLabelNode, new StringLiteralExpr(labelValueRecord.label))
                        && JavaRewriterUtil.equalsByNameAsString(
                        maybeValueNode, new StringLiteralExpr(labelValueRecord.value))) {
                    foundArgs.add(objectCreationExpr);
                }
            }

            // Two creations with the same label and value cannot be told apart, so the edit is
            // refused instead of guessing.
            if (foundArgs.size() > 1) {
                throw new IllegalArgumentException("More than one equal label-value pair is found");
            }
            if (foundArgs.size() == 1) {
                return foundArgs.get(0);
            }
            return null;
        }

        Expression searchingExpression = JavaRewriterUtil.toExpression(item);
        for (Expression arg : argsToSearch) {
            // The type check comes first, so an argument that prints the same text but has another
            // type, such as 1 versus "1", is not taken. It needs the argument's type to be
            // resolvable.
            if (JavaRewriterUtil.typesEqual(arg.calculateResolvedType(), item.getClass())
                    && JavaRewriterUtil.equalsByNameAsString(searchingExpression, arg)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Recognizes any item class that declares exactly three fields named label, value and enabled,
     * and turns enabled into its inverse. For example, enabled=false gives disabled=true, and a
     * null enabled also counts as disabled.
     */
    private Optional<LabelValueDisabled> getLabelValueRecord(Object item) {
        Field[] declaredFields = item.getClass().getDeclaredFields();
        // getDeclaredFields counts static fields too, so a class with any extra declared field is
        // rejected here.
        if (declaredFields.length != 3) {
            return Optional.empty();
        }

        if (hasField(item.getClass(), LABEL_KEY)
                && hasField(item.getClass(), VALUE_KEY)
                && hasField(item.getClass(), "enabled")) {
            String label = getFieldValue(item, LABEL_KEY);
            String value = getFieldValue(item, VALUE_KEY);
            boolean enabled = Boolean.TRUE.equals(getFieldValue(item, "enabled"));
            return Optional.of(new LabelValueDisabled(label, value, !enabled));
        }

        return Optional.empty();
    }

    /**
     * Any reflection failure gives null. The cast is unchecked, so a value of the wrong type fails
     * with ClassCastException at the caller's assignment, outside this catch.
     */
    private <T> T getFieldValue(Object object, String fieldName) {
        try {
            Field declaredField = object.getClass().getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return (T) declaredField.get(object);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks only at fields declared on this class itself; inherited fields are reported as
     * missing.
     */
    private boolean hasField(Class<?> clazz, String fieldName) {
        try {
            clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            return false;
        }
        return true;
    }

    /**
     * Like hasField, this looks only at the runtime class's own fields, and any failure becomes an
     * IllegalArgumentException carrying the cause.
     */
    private Object getItem(Component component) {
        try {
            Field item = component.getClass().getDeclaredField("item");
            item.setAccessible(true);
            return item.get(component);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not find item of the component", ex);
        }
    }

    /**
     * Internal form of one item: disabled is the inverse of the enabled flag used by the existing
     * item class and by the generated code.
     */
    private record LabelValueDisabled(String label, String value, boolean disabled) {
    }

    /**
     * Runs two independent passes, one over item children and one over the items props. Each pass
     * can emit its own setItems statements, so a component that has both gets both. Grid and
     * TreeGrid use getItemsFromProperty even in the children pass.
     */
    public static void handleDataStatementsAndClearDataProps(
            CompilationUnit compilationUnit,
            FieldOrVariable parentVarDec,
            JavaComponent javaComponent,
            InsertionPoint insertionPoint, String dataEntityRecordName) {
        // fill in values based on children
        List<JavaComponent> itemComponents = javaComponent
                .children()
                .stream()
                .filter(child -> FlowComponentQuirks.childrenGeneratesData(javaComponent, child))
                .toList();
        if (!itemComponents.isEmpty()) {
            // The children pass compares "Grid" exactly and "TreeGrid" ignoring case, while the
            // props pass below compares both exactly.
            if (javaComponent.tag().equals("Grid")) {
                addEntityDataStatements(compilationUnit, parentVarDec, insertionPoint, javaComponent.getItemsFromProperty(), dataEntityRecordName);
            } else if (javaComponent.tag().equalsIgnoreCase("TreeGrid")) {
                addTreeGridEntityDataStatements(compilationUnit, parentVarDec, insertionPoint, javaComponent.getItemsFromProperty(), dataEntityRecordName);
            } else {
                addLabelValueDataStatements(compilationUnit, parentVarDec,
                        childrenToLabelValueDisabledList(javaComponent),
                        insertionPoint);
            }
            // Item children are consumed into data statements and removed, so they are not emitted
            // again as child components.
            javaComponent.children().removeAll(itemComponents);
        }

        // fill in values based on props
        boolean hasSetItemsProps = FlowComponentQuirks.hasSetItemsProps(javaComponent);
        if (hasSetItemsProps) {
            if (javaComponent.tag().equals("Grid")) {
                addEntityDataStatements(compilationUnit, parentVarDec, insertionPoint, javaComponent.getItemsFromProperty(), dataEntityRecordName);
            } else if (javaComponent.tag().equals("TreeGrid")) {
                addTreeGridEntityDataStatements(compilationUnit, parentVarDec, insertionPoint, javaComponent.getItemsFromProperty(), dataEntityRecordName);
            } else {
                addLabelValueDataStatements(
                        compilationUnit, parentVarDec, propsToLabelValueDisabledList(javaComponent), insertionPoint);
            }
        }
    }

    /**
     * Emits setItems with one record creation per entry, then setItemLabelGenerator, and
     * setItemEnabledProvider only when some entry is disabled. Example: [("A","a",enabled),
     * ("B","b",disabled)] gives setItems(new R("A", "a"), new R("B", "b", false)).
     */
    private static void addLabelValueDataStatements(
            CompilationUnit compilationUnit,
            FieldOrVariable parentVarDec,
            List<LabelValueDisabled> labelValueDisabledList,
            InsertionPoint insertionPoint) {
        // add record if not present and get its name
        LabelValuePairRecordRewriter javaClassOrRecordRewriter = new LabelValuePairRecordRewriter(compilationUnit);
        // Adds the label-value record to the compilation unit only if it is not there yet, and
        // returns its name either way.
        String recordName = javaClassOrRecordRewriter.addOrGetLabelValueEnabledRecordName();

        ClassOrInterfaceType recordType = new ClassOrInterfaceType();
        recordType.setName(recordName);
        // Must happen before statements use the reference, so the declared type reads as
        // Component<R>.
        updateVarDeclarationByAddingType(parentVarDec, recordType);

        boolean anyDisabled = false;
        MethodCallExpr setItemCallExpr = new MethodCallExpr(parentVarDec.reference(), "setItems");
        // create setItems method call
        for (LabelValueDisabled labelValueDisabled : labelValueDisabledList) {
            // Accumulated over all entries so the enabled provider is added at most once.
            anyDisabled = labelValueDisabled.disabled || anyDisabled;

            NodeList<Expression> args = new NodeList<>();
            // The args list is filled after construction, and the creation holds this same list,
            // so the literals added below appear in it.
            ObjectCreationExpr newItemExpr = new ObjectCreationExpr(null, recordType, args);
            args.add(new StringLiteralExpr(labelValueDisabled.label));
            args.add(new StringLiteralExpr(labelValueDisabled.value));
            if (Boolean.TRUE.equals(labelValueDisabled.disabled)) {
                // only add enabled=false if disabled
                args.add(new BooleanLiteralExpr(false));
            }

            setItemCallExpr.addArgument(newItemExpr);

        }
        // Order matters: setItems comes first, then the label generator, then the optional enabled
        // provider, all at the same insertion point.
        insertionPoint.add(new ExpressionStmt(setItemCallExpr));
        addSetItemLabelGeneratorStmt(parentVarDec, insertionPoint, recordType);
        if (anyDisabled) {
            addSetItemEnabledProviderMethodExpr(parentVarDec, insertionPoint, recordType);
        }
    }

    /**
     * Empty items produce nothing, not even the record. Otherwise the record's shape is taken from
     * the first item's map.
     */
    private static void addEntityDataStatements(CompilationUnit compilationUnit, FieldOrVariable parentVarDec, InsertionPoint insertionPoint, List<Map<String, Object>> items, String dataEntityRecordName) {
        if (items.isEmpty()) {
            return;
        }
        // add record if not present and get its name
        DataEntityRecordRewriter dataEntityRecordRewriter = new DataEntityRecordRewriter(compilationUnit);
        String recordName = dataEntityRecordRewriter.addOrGetDataEntityRecordName(items.get(0), dataEntityRecordName);

        ClassOrInterfaceType recordType = new ClassOrInterfaceType();
        recordType.setName(recordName);
        updateVarDeclarationByAddingType(parentVarDec, recordType);

        MethodCallExpr setItemCallExpr = new MethodCallExpr(parentVarDec.reference(), "setItems");
        // create setItems method call
        for (Map<String, Object> item : items) {
            NodeList<Expression> args = new NodeList<>();
            ObjectCreationExpr newItemExpr = new ObjectCreationExpr(null, recordType, args);
            // Arguments follow the map's iteration order. Integer values become int literals;
            // anything else, including other numbers and booleans, becomes a string literal of its
            // toString.
            for (Map.Entry<String, Object> itemValues : item.entrySet()) {
                if (itemValues.getValue() instanceof Integer) {
                    args.add(new IntegerLiteralExpr(itemValues.getValue().toString()));
                } else {
                    args.add(new StringLiteralExpr(itemValues.getValue().toString()));
                }
            }
            setItemCallExpr.addArgument(newItemExpr);
        }
        insertionPoint.add(new ExpressionStmt(setItemCallExpr));
    }

    /**
     * Emits setItems(Arrays.asList(roots...), this::get<Name>Children) and adds a matching method
     * that returns one generated child per root for shallow parents. Each child copies its root's
     * non-children values, and its id is derived from the parent's id.
     */
    private static void addTreeGridEntityDataStatements(
            CompilationUnit compilationUnit,
            FieldOrVariable parentVarDec,
            InsertionPoint insertionPoint,
            List<Map<String, Object>> items,
            String dataEntityRecordName) {
        // add record if not present and get its name
        DataEntityRecordRewriter dataEntityRecordRewriter = new DataEntityRecordRewriter(compilationUnit);
        // The record shape comes from items.get(0), so later items are assumed to share its keys.
        String recordName = dataEntityRecordRewriter.addOrGetDataEntityRecordName(items.get(0), dataEntityRecordName);

        ClassOrInterfaceType recordType = new ClassOrInterfaceType();
        recordType.setName(recordName);
        updateVarDeclarationByAddingType(parentVarDec, recordType);

        MethodCallExpr setItemCallExpr = new MethodCallExpr(parentVarDec.reference(), "setItems");
        // Arrays is referenced by its simple name; the import is added at the end of this method.
        NameExpr staticArrayClass = new NameExpr("Arrays");
        MethodCallExpr arraysAsList = new MethodCallExpr(staticArrayClass, "asList");
        MethodCallExpr arraysAsListChildren = new MethodCallExpr(staticArrayClass, "asList");
        // create set items method call with a list that contains records
        for (Map<String, Object> item : items) {
            NodeList<Expression> args = new NodeList<>();
            NodeList<Expression> getChildrenArgs = new NodeList<>();
            ObjectCreationExpr newItemExpr = new ObjectCreationExpr(null, recordType, args);
            // Each item yields both a root creation and a child creation, filled in parallel from
            // the same map entries.
            ObjectCreationExpr newChildItemExpr = new ObjectCreationExpr(null, recordType, getChildrenArgs);
            for (Map.Entry<String, Object> itemValues : item.entrySet()) {
                // The children key is skipped case-insensitively, so nested data never becomes a
                // record field or argument.
                if (itemValues.getKey().equalsIgnoreCase("children")) {
                    // we don't create record field for children
                    // we generate children based on parent
                    continue;
                }
                if (itemValues.getValue() instanceof Integer) {
                    args.add(new IntegerLiteralExpr(itemValues.getValue().toString()));
                    // Example: an item with id 3 gives the child id expression 3 +
                    // Integer.valueOf(parent.id * 10); for a parent with id 2 the child's id is
                    // 23.
                    if (itemValues.getKey().equals("id")) {
                        // generate id value of child based on the parent id
                        FieldAccessExpr parentId = new FieldAccessExpr(new NameExpr("parent"), "id");
                        BinaryExpr multiplyExpr = new BinaryExpr(
                                parentId, new IntegerLiteralExpr("10"), BinaryExpr.Operator.MULTIPLY);
                        MethodCallExpr valueOfCall = new MethodCallExpr(new NameExpr("Integer"), "valueOf");
                        valueOfCall.addArgument(multiplyExpr);

                        BinaryExpr finalExpr = new BinaryExpr(
                                new IntegerLiteralExpr(itemValues.getValue().toString()),
                                valueOfCall,
                                BinaryExpr.Operator.PLUS
                        );
                        getChildrenArgs.add(finalExpr);
                    } else {
                        getChildrenArgs.add(new IntegerLiteralExpr(itemValues.getValue().toString()));
                    }
                } else {
                    args.add(new StringLiteralExpr(itemValues.getValue().toString()));
                    getChildrenArgs.add(new StringLiteralExpr(itemValues.getValue().toString()));
                }
            }
            arraysAsList.addArgument(newItemExpr);
            arraysAsListChildren.addArgument(newChildItemExpr);
        }
        // The string form of addArgument is parsed as an expression, giving a method reference
        // whose name must match the method created below.
        setItemCallExpr
                .addArgument(arraysAsList)
                .addArgument("this::get" + dataEntityRecordName + "Children");
        insertionPoint.add(new ExpressionStmt(setItemCallExpr));
        // The returned declaration is not used here; adding it to the class is the effect needed.
        createGetChildrenMethod(parentVarDec, arraysAsListChildren, items.size(), dataEntityRecordName);
        // add imports for the new type
        JavaRewriterUtil.addImport(compilationUnit, "java.util.ArrayList");
        JavaRewriterUtil.addImport(compilationUnit, "java.util.Arrays");
        JavaRewriterUtil.addImport(compilationUnit, "java.util.List");
    }

    private static MethodDeclaration createGetChildrenMethod(
            FieldOrVariable parentVarDec,
            MethodCallExpr arraysAsListChildren,
            int itemsSize,
            String dataEntityRecordName) {
        // The method is added to the class that encloses the component's creation expression,
        // named get<Name>Children, taking one <Name> parameter called parent.
        MethodDeclaration methodDeclaration = JavaRewriterUtil
                .findAncestor(parentVarDec.initializer(), ClassOrInterfaceDeclaration.class)
                .addMethod("get" + dataEntityRecordName + "Children");
        methodDeclaration.setType(new ClassOrInterfaceType("List<" + dataEntityRecordName + ">"));
        methodDeclaration.addParameter(dataEntityRecordName, "parent");

        // add if statement to check if we have children
        Expression parentId = new FieldAccessExpr(new NameExpr("parent"), "id");
        // Only ids below item count + 1 get children. With 3 roots, ids 1 to 3 get the list, while
        // a child such as 1 + 1 * 10 = 11 gets an empty ArrayList, which stops the tree after one
        // level.
        Expression condition = new BinaryExpr(parentId, new IntegerLiteralExpr(itemsSize + 1),
                BinaryExpr.Operator.LESS);
        ReturnStmt returnChildrenStmt = new ReturnStmt(arraysAsListChildren);
        // return new array list for other children
        ObjectCreationExpr newArrayList = new ObjectCreationExpr(null,
                StaticJavaParser.parseClassOrInterfaceType("ArrayList"), new NodeList<>());
        ReturnStmt returnNewArrayListStmt = new ReturnStmt(newArrayList);

        IfStmt ifStmt = new IfStmt(condition, new BlockStmt(NodeList.nodeList(returnChildrenStmt)),
                new BlockStmt(NodeList.nodeList(returnNewArrayListStmt)));

        methodDeclaration.setBody(new BlockStmt(NodeList.nodeList(ifStmt)));
        return methodDeclaration;
    }

    private static void addSetItemLabelGeneratorStmt(
            FieldOrVariable parentVarDec, InsertionPoint insertionPoint, ClassOrInterfaceType recordType) {
        MethodCallExpr methodCallExpr =
                new MethodCallExpr(parentVarDec.reference(), "setItemLabelGenerator");
        MethodReferenceExpr methodReferenceExpr = new MethodReferenceExpr();
        // The method reference reads R::label, so the record must have a label accessor, as the
        // record ensured above provides.
        methodReferenceExpr.setScope(new NameExpr(recordType.getName()));
        methodReferenceExpr.setIdentifier("label");
        methodCallExpr.addArgument(methodReferenceExpr);
        insertionPoint.add(new ExpressionStmt(methodCallExpr));
    }

    /**
     * Only called when some entry is disabled. The R::enabled reference relies on disabled entries
     * having been created with enabled=false.
     */
    private static void addSetItemEnabledProviderMethodExpr(
            FieldOrVariable parentVarDec, InsertionPoint insertionPoint, ClassOrInterfaceType recordType) {
        MethodCallExpr methodCallExpr =
                new MethodCallExpr(parentVarDec.reference(), "setItemEnabledProvider");
        MethodReferenceExpr methodReferenceExpr = new MethodReferenceExpr();
        methodReferenceExpr.setScope(new NameExpr(recordType.getName()));
        methodReferenceExpr.setIdentifier("enabled");
        methodCallExpr.addArgument(methodReferenceExpr);
        insertionPoint.add(new ExpressionStmt(methodCallExpr));
    }

    // add record type to the declared type of the variable
    private static void updateVarDeclarationByAddingType(
            FieldOrVariable parentVarDec, ClassOrInterfaceType type) {
        // setTypeArguments replaces any type arguments the declaration already had with the single
        // record type.
        Type variableType = parentVarDec.type();
        if (variableType instanceof ClassOrInterfaceType) {
            ClassOrInterfaceType classOrInterfaceType = (ClassOrInterfaceType) variableType;
            classOrInterfaceType.setTypeArguments(type);
            Expression initializer = parentVarDec.initializer();
            // The creation's type gets a type argument named by JavaRewriter.DELETE_THIS_MARKER
            // rather than the record type; a missing or non-creation initializer is left
            // untouched.
            if (initializer != null && initializer instanceof ObjectCreationExpr) {
                ObjectCreationExpr objectCreationExpr = (ObjectCreationExpr) initializer;
                ClassOrInterfaceType toDeleteType = new ClassOrInterfaceType();
                toDeleteType.setName(JavaRewriter.DELETE_THIS_MARKER);
                objectCreationExpr.getType().setTypeArguments(toDeleteType);
            }
        } else {
            // Only class or interface types can carry type arguments, so any other declared type
            // is rejected.
            throw new IllegalArgumentException("Unknown variable " + variableType);
        }
    }

    /**
     * Reads every child of the component. The label comes from "label", else "text", and the value
     * defaults to the label. Disabled is true whenever the disabled key is present, whatever its
     * value. Example: a child with text "Yes" gives ("Yes", "Yes", false).
     */
    private static List<LabelValueDisabled> childrenToLabelValueDisabledList(JavaComponent component) {
        List<JavaComponent> children = component.children();
        List<LabelValueDisabled> list = new ArrayList<>();
        for (JavaComponent child : children) {
            String label = null;
            if (child.props().containsKey(LABEL_KEY)) {
                label = (String) child.props().get(LABEL_KEY);
            } else if (child.props().containsKey("text")) {
                label = (String) child.props().get("text");
            }
            final String value;
            if (child.props().containsKey(VALUE_KEY)) {
                value = (String) child.props().get(VALUE_KEY);
            } else {
                value = label;
            }
            if (label == null)
            {
                // The check comes after value is set, because value may have copied the null
                // label.
                throw new IllegalArgumentException("Unknown property. Label cannot be null");
            }
            list.add(new LabelValueDisabled(label, value, child.props().containsKey(DISABLED_KEY)));
        }
        return list;
    }

    /**
     * Missing label or value keys give null fields, and a missing disabled key gives false.
     * Without an items prop the list is empty, and the caller still emits a setItems call with no
     * arguments.
     */
    private static List<LabelValueDisabled> propsToLabelValueDisabledList(JavaComponent component) {
        List<LabelValueDisabled> list = new ArrayList<>();
        if (component.props().containsKey("items")) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) component.props().get("items");
            for (Map<String, Object> item : items) {
                String label = (String) item.get(LABEL_KEY);
                String value = (String) item.get(VALUE_KEY);
                Boolean disabled = (Boolean) item.get(DISABLED_KEY);

                list.add(new LabelValueDisabled(label, value, Boolean.TRUE.equals(disabled)));
            }
        }
        return list;
    }
}
