/*
 * Static rules for the cases where a component tree (JavaComponent records of tag, props and
 * children) cannot be turned into Flow Java code by a generic mapping. Tags are resolved to fully
 * qualified classes by probing candidate packages through reflection, React-style property names
 * are renamed to Flow setters, and list props become JavaComponent item records. Other helpers
 * build JavaParser expressions for grid columns, tab sheet tabs, chart configuration and plot
 * options. The menu bar and plot option helpers append declarations to the InsertionPoint as they
 * go, choosing names that are free in its block, so each variable is declared before the statement
 * that uses it.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.shared.util.SharedUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Holds only constants and static methods, so no call depends on an earlier one through shared
 * state.
 */
public final class FlowComponentQuirks {
    /**
     * Fully qualified names: the two list owners are compared against Class.getName() in
     * getListSetterType, and the item names become the tag of the records that mapToClass builds.
     */
    private static final String AVATAR_GROUP = "com.vaadin.flow.component.avatar.AvatarGroup";
    private static final String AVATAR_GROUP_ITEM = "com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem";
    private static final String MESSAGE_LIST = "com.vaadin.flow.component.messages.MessageList";
    private static final String MESSAGE_LIST_ITEM = "com.vaadin.flow.component.messages.MessageListItem";
    /**
     * Template child tags that are turned into method calls on their parent grid or tab sheet
     * rather than into child components.
     */
    private static final String GRID_TREE_COLUMN = "GridTreeColumn";
    private static final String GRID_COLUMN = "GridColumn";
    private static final String GRID_SELECTION_COLUMN = "GridSelectionColumn";
    private static final String GRID_SORT_COLUMN = "GridSortColumn";
    private static final String ITEMS = "items";
    private static final String TAB_SHEET_TAB = "TabSheetTab";
    /**
     * Used both as the simple type name of generated declarations and as the suffix of their
     * variable names.
     */
    private static final String MENU_ITEM = "MenuItem";
    private static final String SUB_MENU = "SubMenu";

    private FlowComponentQuirks() {
        // Only static methods, do not instantiate
    }

    /**
     * Resolves a tag to the first candidate class that loads, so the order of the probe list
     * decides between packages that share a simple name. For "TextField", the candidates include
     * com.vaadin.flow.component.textfield.TextField (whole tag lower-cased) and
     * com.vaadin.flow.component.text.TextField (first dash-separated part). Throws
     * IllegalArgumentException when no candidate and no fixed fallback applies.
     */
    public static String getClassForComponent(JavaComponent javaComponent) {
        String tag = javaComponent.tag();
        // A component with any GridTreeColumn child is resolved as TreeGrid whatever its own tag,
        // and this happens before the HTML tag mapping.
        if (javaComponent.children().stream()
                .anyMatch(c -> c.tag().equalsIgnoreCase(GRID_TREE_COLUMN))) {
            tag = "TreeGrid";
        }

        // Convert JS tag to Java class name
        if (tag.equalsIgnoreCase("a")) {
            tag = "Anchor";
        } else if (tag.equalsIgnoreCase("p")) {
            tag = "Paragraph";
        } else if (tag.equalsIgnoreCase("ol")) {
            tag = "OrderedList";
        } else if (tag.equalsIgnoreCase("ul")) {
            tag = "UnorderedList";
        } else if (tag.equalsIgnoreCase("dl")) {
            tag = "DescriptionList";
        } else if (tag.equalsIgnoreCase("dt")) {
            tag = "DescriptionList.Term";
        } else if (tag.equalsIgnoreCase("dd")) {
            tag = "DescriptionList.Description";
        } else if (tag.equalsIgnoreCase("li")) {
            tag = "ListItem";
        } else if (tag.equalsIgnoreCase("img")) {
            tag = "Image";
        }

        // Three spellings of the tag feed the probes. The dash form can begin with a dash when the
        // tag starts upper case, which removeInitialDash strips before the first part is taken.
        String capitalizedTag = SharedUtil.capitalize(tag);
        String lowercaseTag = tag.toLowerCase(Locale.ENGLISH);
        String lowercaseFirstPart = removeInitialDash(
                SharedUtil.camelCaseToDashSeparated(tag)).split("-",
                        2)[0].toLowerCase(Locale.ENGLISH);
        for (String probe : new String[] {
                "com.vaadin.flow.component.html." + capitalizedTag,
                "com.vaadin.flow.component." + lowercaseTag + "."
                        + capitalizedTag,
                "com.vaadin.flow.component." + lowercaseFirstPart + "."
                        + capitalizedTag,
                "com.vaadin.flow.component.orderedlayout." + capitalizedTag,
                "com.vaadin.flow.component.messages." + capitalizedTag,
                "com.vaadin.flow.component.sidenav." + capitalizedTag,
                "com.vaadin.flow.component.textfield." + capitalizedTag,
                "com.vaadin.flow.component.combobox." + capitalizedTag,
                "com.vaadin.flow.component.applayout." + capitalizedTag,
                "com.vaadin.flow.component.charts." + capitalizedTag,
                "com.vaadin.flow.component.tabs." + capitalizedTag,
                "com.vaadin.flow.component.grid." + capitalizedTag,
                "com.vaadin.flow.component.treegrid." + capitalizedTag }) {
            // The html package is probed first, so a class there wins over a same-named class in
            // any later package.
            if (exists(probe)) {
                return probe;
            }
        }
        // These tags have class names that differ from the tag, so no probe can find them; they
        // are only checked once every probe has failed.
        if (tag.equalsIgnoreCase("BoardRow")) {
            return "com.vaadin.flow.component.board.Row";
        }
        if (tag.equalsIgnoreCase("RadioGroup")) {
            return "com.vaadin.flow.component.radiobutton.RadioButtonGroup";
        }
        // "ChartSeries" represents the list series
        if (tag.equalsIgnoreCase("ChartSeries")) {
            return "com.vaadin.flow.component.charts.model.ListSeries";
        }

        throw new IllegalArgumentException(
                "Unable to find Java class for <" + tag + ">");
    }

    /**
     * Drops a single leading dash and leaves every other string unchanged.
     */
    private static String removeInitialDash(String s) {
        if (s.startsWith("-")) {
            return s.substring(1);
        } else {
            return s;
        }
    }

    /**
     * Any exception while loading the class counts as "not found", so a probe that fails for
     * another reason simply moves on to the next candidate.
     */
    private static boolean exists(String className) {
        try {
            JavaReflectionUtil.getClass(className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only AvatarGroup and MessageList "items" are converted: the value must then be a list of
     * maps, and each map becomes one item record. Any other component or property returns the
     * value unchanged.
     */
    public static Object componentSpecificValueMapping(Class<?> componentType,
            String prop, Object value) {
        String itemType = getListSetterType(componentType, prop);
        if (itemType != null) {
            return mapToClass((List<Map<String, Object>>) value, itemType,
                    null);
        }
        return value;
    }

    /**
     * Returns the item class name for a list property, or null when the property needs no
     * conversion.
     */
    private static String getListSetterType(Class<?> componentType,
            String prop) {
        if (componentType.getName().equals(AVATAR_GROUP)
                && prop.equals(ITEMS)) {
            return AVATAR_GROUP_ITEM;
        } else if (componentType.getName().equals(MESSAGE_LIST)
                && prop.equals(ITEMS)) {
            return MESSAGE_LIST_ITEM;
        }
        return null;
    }

    /**
     * Copies each item map into a new record with a null first field, the item class as tag and an
     * empty child list, keeping the list order. When customMapper is given, every value is
     * replaced by customMapper(key, value) before it is stored. The returned list comes from
     * Stream.toList and cannot be modified.
     */
    private static List<JavaComponent> mapToClass(
            List<Map<String, Object>> value, String itemClass,
            BiFunction<String, Object, Object> customMapper) {
        return value.stream().map(item -> {
            Map<String, Object> props = new HashMap<>();
            for (Map.Entry<String, Object> reactPropEntry : item.entrySet()) {
                Object propValue = reactPropEntry.getValue();
                // Callers in this class pass null, so values are stored as they are.
                if (customMapper != null) {
                    propValue = customMapper.apply(reactPropEntry.getKey(),
                            propValue);
                }
                props.put(reactPropEntry.getKey(), propValue);
            }
            return new JavaComponent(null, itemClass, props,
                    new ArrayList<>());
        }).toList();
    }

    /**
     * Returns a setter name for property and type pairs whose Flow name differs from the React
     * one, or null when no rule matches. The theme and dataProvider rules are checked for every
     * type. The theme fallback is a call chain rather than a single method name.
     */
    public static String convertReactPropertyToJavaSetter(String property,
            Class<?> type) {
        if (property.equals("theme")) {
            // Fall back to the theme list when setThemeName is not available
            if (JavaRewriterUtil.hasMethod(type, "setThemeName")) {
                return "setThemeName";
            } else {
                return "getElement().getThemeList().add";
            }
        }
        String typeName = type.getName();
        if (property.equals("checked")
                && typeName.equals("com.vaadin.flow.component.checkbox.Checkbox")) {
            return "setValue";
        }
        if (property.equals("text")
                && (typeName.equals("com.vaadin.flow.component.tabs.Tab")
                        || typeName.equals(
                                "com.vaadin.flow.component.sidenav.SideNavItem"))) {
            return "setLabel";
        }
        if (property.equals("summary")
                && (typeName.equals(
                        "com.vaadin.flow.component.accordion.AccordionPanel")
                        || typeName.equals(
                                "com.vaadin.flow.component.details.Details"))) {
            return "setSummaryText";
        }
        if (property.equals("img")
                && typeName.equals("com.vaadin.flow.component.avatar.Avatar")) {
            return "setImage";
        }
        if (property.equals("abbr")
                && typeName.equals("com.vaadin.flow.component.avatar.Avatar")) {
            return "setAbbreviation";
        }
        // The React flag has the opposite meaning of setDropAllowed; isInvertedBoolean reports
        // this same pair so the value can be negated.
        if (property.equals("nodrop")
                && typeName
                        .equals("com.vaadin.flow.component.upload.Upload")) {
            return "setDropAllowed";
        }
        if (property.equals("dataProvider")) {
            return "setItems";
        }
        // Gives the setter name that menuBarInsertItemsPropsToAddItem later calls for each menu
        // entry.
        if (property.equals(ITEMS) && typeName.equals(
                "com.vaadin.flow.component.menubar.MenuBar")) {
            return "addItem";
        }
        if (property.equals("values") && typeName
                .equals("com.vaadin.flow.component.charts.model.ListSeries")) {
            return "setData";
        }
        if (property.equals("title") && typeName
                .equals("com.vaadin.flow.component.charts.model.ListSeries")) {
            return "setName";
        }
        // The chart type string is turned into a PlotOptions object by getPropertySetExpression
        // and createPlotOptions.
        if (property.equals("type") && typeName
                .equals("com.vaadin.flow.component.charts.model.ListSeries")) {
            return "setPlotOptions";
        }
        return null;
    }

    /**
     * True for exactly one pair, Upload "nodrop", the one mapped to setDropAllowed above.
     */
    public static boolean isInvertedBoolean(String property, Class<?> type) {
        return property.equals("nodrop") && type.getName().equals(
                "com.vaadin.flow.component.upload.Upload");
    }

    /**
     * Tags are compared case-sensitively here, unlike in most other checks in this class; only
     * three parent and child pairs are recognised.
     */
    public static boolean childrenGeneratesData(JavaComponent parent,
            JavaComponent child) {
        if ("ListBox".equals(parent.tag()) && "Item".equals(child.tag())) {
            return true;
        }
        if ("RadioGroup".equals(parent.tag())
                && "RadioButton".equals(child.tag())) {
            return true;
        }
        return "CheckboxGroup".equals(parent.tag())
                && "Checkbox".equals(child.tag());
    }

    /**
     * Both conditions must hold: the component carries "items" or "dataProvider", and its tag is
     * one of the five listed data components (case-sensitive).
     */
    public static boolean hasSetItemsProps(JavaComponent component) {
        if (!(component.props().containsKey(ITEMS)
                || component.props().containsKey("dataProvider"))) {
            return false;
        }
        return Set.of("Select", "ComboBox", "MultiSelectComboBox", "Grid",
                "TreeGrid").contains(component.tag());
    }

    /**
     * propKey is compared with the setter name "setItems", not with the React property name, so
     * only the mapped setter call is skipped.
     */
    public static boolean skipProps(JavaComponent component, String propKey) {
        return hasSetItemsProps(component) && propKey.equals("setItems");
    }

    /**
     * For Grid and TreeGrid, column children are kept; for TabSheet, tab children are kept. Each
     * other child of those parents yields a null entry, so the list has one entry per child, in
     * the same order. Any other tag, or a null tag, gives an empty list.
     */
    public static List<JavaComponent> getMethodCallChildren(
            JavaComponent javaComponent) {
        List<JavaComponent> methodCallChildren = new ArrayList<>();
        if (javaComponent.tag() != null && (javaComponent.tag()
                .equalsIgnoreCase("Grid")
                || javaComponent.tag().equalsIgnoreCase("TreeGrid"))) {
            methodCallChildren.addAll(javaComponent.children().stream()
                    .map(child -> {
                        if (child.tag() != null && (isGridColumnDefinition(child)
                                || isGridColumnAttribute(child))) {
                            return child;
                        }
                        return null;
                    }).collect(Collectors.toList()));
        } else if (javaComponent.tag() != null && javaComponent.tag()
                .equalsIgnoreCase("TabSheet")) {
            methodCallChildren.addAll(javaComponent.children().stream()
                    .map(child -> {
                        if (child.tag() != null && isTabSheetDefinition(child)) {
                            return child;
                        }
                        return null;
                    }).collect(Collectors.toList()));
        }
        return methodCallChildren;
    }

    /**
     * GridSortColumn matches regardless of case, but GridSelectionColumn must match exactly; any
     * other or null tag gives null.
     */
    public static String getSetterNameFromComponent(JavaComponent child) {
        if (child != null && child.tag() != null) {
            if (child.tag().equalsIgnoreCase(GRID_SORT_COLUMN)) {
                return "setSortable";
            } else if (child.tag().equals(GRID_SELECTION_COLUMN)) {
                return "setSelectionMode";
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the parent calls for one template child. A column with path "firstName" and record
     * name "Person" becomes owner.addColumn(Person::firstName).setHeader("firstName"), or
     * addHierarchyColumn for a tree column. A selection column yields
     * setSelectionMode(Grid.SelectionMode.MULTI) and addSelectionListener(...). A tab becomes
     * owner.add("label", new X(...)) for its first child.
     */
    public static List<MethodCallExpr> getMethodCallExprFromComponent(
            CompilationUnit compilationUnit, JavaComponent child, Expression owner,
            String dataEntityRecordName) {
        List<MethodCallExpr> expressions = new ArrayList<>();
        if (child != null && child.tag() != null) {
            if (isGridColumnDefinition(child)) {
                MethodReferenceExpr methodReference = new MethodReferenceExpr();
                // The "path" prop must be present, since toString is called on it; it serves as
                // both the method reference name and the header text.
                methodReference.setScope(new NameExpr(dataEntityRecordName));
                methodReference.setIdentifier(
                        child.props().get("path").toString());
                MethodCallExpr expression;
                if (child.tag().equalsIgnoreCase(GRID_TREE_COLUMN)) {
                    expression = new MethodCallExpr(owner, "addHierarchyColumn")
                            .addArgument(methodReference).asMethodCallExpr();
                } else {
                    expression = new MethodCallExpr(owner, "addColumn")
                            .addArgument(methodReference).asMethodCallExpr();
                }

                // Only the outermost call is returned; the addColumn call lives on as its scope,
                // so the generated statement is one chain.
                MethodCallExpr expressionHeader = new MethodCallExpr(expression,
                        "setHeader")
                        .addArgument(new StringLiteralExpr(
                                child.props().get("path").toString()))
                        .asMethodCallExpr();

                expressions.add(expressionHeader);
                return expressions;
            } else if (isGridColumnAttribute(child) && child.tag()
                    .equalsIgnoreCase(GRID_SELECTION_COLUMN)) {

                FieldAccessExpr selectionModeExpr = new FieldAccessExpr(
                        new FieldAccessExpr(new NameExpr("Grid"),
                                "SelectionMode"),
                        "MULTI");

                expressions
                        .add(new MethodCallExpr(owner, "setSelectionMode")
                                .addArgument(selectionModeExpr)
                                .asMethodCallExpr());
                // Create lambda expression
                String lambdaString = "selection -> {\n" + "    "
                        + "System.out.printf(\"Number of selected people: %s%n\",\n"
                        + "    " + "selection.getAllSelectedItems().size());\n"
                        + "}";

                LambdaExpr lambdaExpr = StaticJavaParser
                        .parseExpression(lambdaString).asLambdaExpr();

                expressions
                        .add(new MethodCallExpr(owner, "addSelectionListener")
                                .addArgument(lambdaExpr).asMethodCallExpr());

                return expressions;
            } else if (isTabSheetDefinition(child)) {
                // Only the tab's first child becomes the tab content, and the "label" prop must be
                // present. The constructor type has its scope removed, so the simple name is used
                // and the import added below makes it resolve.
                MethodCallExpr expression = new MethodCallExpr(owner, "add")
                        .addArgument(
                                new StringLiteralExpr(child.props().get("label").toString()))
                        .addArgument(JavaRewriterUtil.createComponentConstructor(
                                child.children().get(0),
                                StaticJavaParser
                                        .parseClassOrInterfaceType(getClassForComponent(
                                                child.children().get(0)))
                                        .removeScope(),
                                null))
                        .asMethodCallExpr();

                expressions.add(expression);
                // The class name is resolved a second time here to get the qualified name for the
                // import.
                JavaRewriterUtil.addImport(compilationUnit,
                        StaticJavaParser
                                .parseClassOrInterfaceType(getClassForComponent(
                                        child.children().get(0)))
                                .getNameWithScope());
                return expressions;
            } else {
                // here should be implementation generate method call expressions to
                // append children to tree, grid, etc i.e. addComponent...
                return new ArrayList<>();
            }
        } else {
            // here should be implementation generate method call expressions to
            // append children to tree, grid, etc i.e. addComponent...
            return new ArrayList<>();
        }

    }

    /**
     * Plain, sort and tree columns count as column definitions; a null tag never does.
     */
    public static boolean isGridColumnDefinition(JavaComponent component) {
        return component.tag() != null && (component.tag()
                .equalsIgnoreCase(GRID_COLUMN)
                || component.tag().equalsIgnoreCase(GRID_SORT_COLUMN)
                || component.tag().equalsIgnoreCase(GRID_TREE_COLUMN));
    }

    /**
     * True only for tree columns; case is ignored.
     */
    public static boolean isGridTreeColumnDefinition(JavaComponent component) {
        return component.tag() != null && component.tag()
                        .equalsIgnoreCase(GRID_TREE_COLUMN);
    }

    /**
     * Only the selection column counts as a column attribute.
     */
    public static boolean isGridColumnAttribute(JavaComponent component) {
        return component.tag() != null
                && component.tag().equalsIgnoreCase(GRID_SELECTION_COLUMN);
    }

    /**
     * Matches TabSheetTab regardless of case; a null tag gives false.
     */
    public static boolean isTabSheetDefinition(JavaComponent component) {
        return component.tag() != null
                && component.tag().equalsIgnoreCase(TAB_SHEET_TAB);
    }

    /**
     * Emits statements for one menu entry map, recursing through its children. An entry
     * {text:"File", children:[{text:"Open"}]} produces a MenuItem declared as
     * owner.<setterName>("File"), a SubMenu declared from that item's getSubMenu(), and then, for
     * "Open", a MenuItem declared as that SubMenu variable's <setterName>("Open"). Any value that
     * is not a LinkedHashMap throws IllegalArgumentException.
     */
    public static void menuBarInsertItemsPropsToAddItem(
            JavaComponent javaComponent, InsertionPoint insertionPoint,
            Expression owner, Expression parent, String setterName,
            Object value, boolean submenu) {
        if (value instanceof LinkedHashMap<?, ?> map) {
            // Both names are derived from the "text" entry before any statement is added, so the
            // map must contain "text". The two suffixes differ, so the names never collide with
            // each other.
            String menuItemVarName = generateVariableName(map, MENU_ITEM, insertionPoint);
            String subMenuVarName = generateVariableName(map, SUB_MENU, insertionPoint);

            // Entries are handled in insertion order, so "text" must come before "children";
            // otherwise getSubMenu would refer to a menu item variable that is not yet declared.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = entry.getKey().toString();
                Object val = entry.getValue();

                if (key.equalsIgnoreCase("text")) {
                    createMenuItem(insertionPoint, owner, setterName,
                            menuItemVarName, val);
                } else if (key.equalsIgnoreCase("children")
                        && val instanceof List<?> children) {
                    // The sub menu is declared before its children, because each child statement
                    // uses the SubMenu variable as its owner.
                    createSubMenu(insertionPoint, menuItemVarName,
                            subMenuVarName);
                    addChildren(javaComponent, insertionPoint, subMenuVarName,
                            owner, setterName, children);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Invalid or not supported items structure for MenuBar with items class "
                            + value.getClass().getName());
        }
    }

    /**
     * Combines the Java identifier derived from the entry text with the suffix, then takes a name
     * not yet used in the insertion block.
     */
    private static String generateVariableName(LinkedHashMap<?, ?> map,
            String suffix, InsertionPoint insertionPoint) {
        return JavaRewriterUtil.findFreeVariableName(
                JavaRewriterUtil.getJavaIdentifier(
                        map.get("text").toString(), 10)
                        + suffix,
                insertionPoint.getBlock());
    }

    // Method to create a MenuItem and add it to the insertion point
    private static void createMenuItem(InsertionPoint insertionPoint,
            Expression owner, String setterName, String menuItemVarName,
            Object val) {
        // Only the simple name MenuItem is written; this method adds no import.
        ClassOrInterfaceType menuItemType = StaticJavaParser
                .parseClassOrInterfaceType(MENU_ITEM);
        VariableDeclarator variableDeclarator = new VariableDeclarator(
                menuItemType, menuItemVarName);

        // setterName is normally "addItem", from convertReactPropertyToJavaSetter for MenuBar
        // items; the entry text is passed as a string literal.
        MethodCallExpr addCall = new MethodCallExpr(owner, setterName,
                new NodeList<>(new StringLiteralExpr(val.toString())));
        variableDeclarator.setInitializer(addCall);

        VariableDeclarationExpr variableDeclarationExpr = new VariableDeclarationExpr(
                variableDeclarator);
        // Statements are appended in call order, so each declaration comes after the ones its
        // initializer relies on.
        insertionPoint.add(new ExpressionStmt(variableDeclarationExpr));
    }

    private static void createSubMenu(InsertionPoint insertionPoint,
            String menuItemVarName, String subMenuVarName) {
        ClassOrInterfaceType subMenuItemType = StaticJavaParser
                .parseClassOrInterfaceType(SUB_MENU);
        VariableDeclarator subMenuVariableDeclarator = new VariableDeclarator(
                subMenuItemType, subMenuVarName);

        // Declares the SubMenu variable from the menu item variable created by createMenuItem for
        // the same entry.
        MethodCallExpr getSubMenu = new MethodCallExpr(
                new NameExpr(menuItemVarName), "getSubMenu", new NodeList<>());
        subMenuVariableDeclarator.setInitializer(getSubMenu);

        VariableDeclarationExpr subMenuVariableDeclarationExpr = new VariableDeclarationExpr(
                subMenuVariableDeclarator);
        insertionPoint.add(new ExpressionStmt(subMenuVariableDeclarationExpr));
    }

    // Recursive method to add children MenuItems
    private static void addChildren(JavaComponent javaComponent,
            InsertionPoint insertionPoint, String subMenuVarName,
            Expression owner, String setterName, List<?> children) {
        // Each child entry becomes a full entry of its own, with the SubMenu variable as owner, so
        // nesting can be any depth and every level declares new variables with the same
        // setterName.
        for (Object child : children) {
            menuBarInsertItemsPropsToAddItem(javaComponent, insertionPoint,
                    new NameExpr(subMenuVarName), owner, setterName, child,
                    true);
        }
    }

    /**
     * Tags of SVG elements, as written in SVG. Flow has no component class for them, so templates
     * with them are not turned into code.
     */
    private static final Set<String> SVG_TAGS = Set.of("g", "path", "circle", "ellipse", "line",
            "polyline", "polygon", "rect", "text", "tspan", "textPath", "defs", "use", "symbol",
            "clipPath", "mask", "pattern", "image", "foreignObject", "linearGradient",
            "radialGradient", "stop", "filter", "marker", "title", "desc");

    /**
     * Whether the tag is an SVG element, which has no Flow component. The element names are
     * compared as written in SVG, so that e.g. the SVG "image" is not taken for the Flow "Image";
     * the root "svg" in any case.
     */
    public static boolean isUnsupportedSvgTag(String tag) {
        // A null tag is never SVG.
        return tag != null && (tag.equalsIgnoreCase("svg") || SVG_TAGS.contains(tag));
    }

    /**
     * The property that holds the text content of a component: "text" for components with text
     * content (HasText), else "label" when the component has a label setter, else "text".
     */
    public static String getInnerTextProperty(Class<?> componentType) {
        // HasText is checked first, so a component that also has setLabel still gets "text".
        if (HasText.class.isAssignableFrom(componentType)) {
            return "text";
        }
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // String.
            componentType.getMethod("setLabel", String.class);
            return "label";
        } catch (NoSuchMethodException e) {
            return "text";
        }
    }

    /**
     * Grid constructors often take arguments that no single setter takes, e.g. the bean type
     * together with whether columns are created. When the Grid has a public method that takes the
     * same parameters as the constructor, e.g. {@code setItems(Collection)} for
     * {@code Grid(Collection)}, a call to it with the constructor arguments is added to the block.
     *
     * @return true if the call was added, false for other components or when there is no such
     *         method
     */
    public static boolean createSettersForGridConstructor(Constructor<?> constructor,
            BlockStmt block, String variableName, ObjectCreationExpr objectCreationExpr) {
        // Works only for Grid or a subclass, and only when the creation expression has as many
        // arguments as the constructor has parameters, so that the arguments can be passed to the
        // setter one for one.
        Class<?> type = constructor.getDeclaringClass();
        if (!isGridType(type) || objectCreationExpr == null
                || objectCreationExpr.getArguments().size() != constructor.getParameterCount()) {
            return false;
        }
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        // Candidates are public instance methods, inherited ones included, named set* or
        // configure*, whose parameter types equal the constructor's exactly. When several match,
        // the alphabetically first name is taken, e.g. a configure method before setItems, so the
        // choice is stable.
        Optional<Method> method = Arrays.stream(type.getMethods())
                .filter(m -> !Modifier.isStatic(m.getModifiers()))
                .filter(m -> m.getName().startsWith("set") || m.getName().startsWith("configure"))
                .filter(m -> Arrays.equals(m.getParameterTypes(), parameterTypes))
                .min(Comparator.comparing(Method::getName));
        if (method.isEmpty()) {
            return false;
        }
        NodeList<Expression> arguments = new NodeList<>();
        // Each argument is cloned so that the new call gets its own nodes instead of sharing those
        // of the constructor call.
        objectCreationExpr.getArguments().forEach(argument -> arguments.add(JavaRewriterUtil.clone(argument)));
        block.addStatement(new MethodCallExpr(new NameExpr(variableName), method.get().getName(), arguments));
        return true;
    }

    private static boolean isGridType(Class<?> type) {
        // Walks up the superclass chain, so any Grid subclass also qualifies; the walk ends at
        // Object, whose superclass is null.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals("com.vaadin.flow.component.grid.Grid")) {
                return true;
            }
        }
        return false;
    }

    /**
     * As {@link #getPropertySetExpression(CompilationUnit, JavaComponent, String, String, Object, Expression, InsertionPoint)},
     * with the compilation unit of the insertion point.
     */
    public static Expression getPropertySetExpression(JavaComponent javaComponent,
            String parentSetterName, String setterName, Object value,
            Expression owner, InsertionPoint insertionPoint) {
        // Takes the compilation unit for imports from the insertion point.
        return getPropertySetExpression(insertionPoint.getCompilationUnit(), javaComponent,
                parentSetterName, setterName, value, owner, insertionPoint);
    }

    /**
     * Returns the expression a chart property call should be made on, or the call itself for axis
     * settings and plot options. For parent "xAxis", setter "categories" and a list value, the
     * result is owner.getConfiguration().getxAxis().setCategories(...), built from the list
     * values. Chart settings without an axis parent return owner.getConfiguration(). Unmatched
     * cases return owner unchanged.
     */
    public static Expression getPropertySetExpression(
            CompilationUnit compilationUnit, JavaComponent javaComponent,
            String parentSetterName, String setterName, Object value,
            Expression owner, InsertionPoint insertionPoint) {

        if (javaComponent.tag() != null
                && javaComponent.tag().equalsIgnoreCase("Chart")) {
            if (parentSetterName != null
                    && (parentSetterName.equalsIgnoreCase("xAxis")
                            || parentSetterName.equalsIgnoreCase("yAxis"))) {
                // "get" is joined to the parent name as given, so "xAxis" becomes getxAxis.
                if (setterName.equalsIgnoreCase("categories")) {
                    MethodCallExpr getConfigurationCall = new MethodCallExpr(owner,
                            "getConfiguration", new NodeList<>());
                    MethodCallExpr getAxisCall = new MethodCallExpr(
                            getConfigurationCall,
                            "get" + parentSetterName, new NodeList<>());
                    return new MethodCallExpr(
                            getAxisCall, "setCategories",
                            new NodeList<Expression>(JavaRewriterUtil
                                    .toExpressionList(value)));
                } else if (setterName.equalsIgnoreCase("title")) {
                    // For an axis title the value must be a map; only its "text" entry is used.
                    Map<String, String> title = (Map<String, String>) value;
                    MethodCallExpr getConfigurationCall = new MethodCallExpr(owner,
                            "getConfiguration", new NodeList<>());
                    MethodCallExpr getAxisCall = new MethodCallExpr(
                            getConfigurationCall,
                            "get" + parentSetterName, new NodeList<>());
                    return new MethodCallExpr(
                            getAxisCall, "setTitle",
                            new NodeList<Expression>(JavaRewriterUtil
                                    .toExpressionList(title.get("text"))));
                }
            } else {
                // Any non-axis Chart setting gets the configuration object as its target, whatever
                // the setter name.
                return new MethodCallExpr(owner,
                        "getConfiguration", new NodeList<>());
            }
        } else if (javaComponent.tag() != null
                && javaComponent.tag().equalsIgnoreCase("ChartSeries")) {
            // The ChartSeries tag resolves to ListSeries in getClassForComponent, whose "type"
            // property is mapped to setPlotOptions. The options variable is declared before the
            // returned call is used.
            if (setterName.equals("setPlotOptions")) {
                return new MethodCallExpr(owner,
                        "setPlotOptions",
                        new NodeList<>(new NameExpr(createPlotOptions(
                                value.toString(), insertionPoint,
                                compilationUnit))));
            }
        }
        return owner;
    }

    /**
     * For "bar", appends PlotOptionsBar plotOptionsBar = new PlotOptionsBar(); (or a free variant
     * of that name), imports the class from the charts model package and returns the variable
     * name.
     */
    private static String createPlotOptions(String type,
            InsertionPoint insertionPoint, CompilationUnit compilationUnit) {

        ExpressionStmt plotOptions = null;

        // Resolved first, so an unsupported type throws before any statement or import is added.
        String className = getChartClassName(type);

        String variableName = JavaRewriterUtil.findFreeVariableName(
                SharedUtil.firstToLower(className), insertionPoint.getBlock());

        VariableDeclarator variableDeclarator = new VariableDeclarator(
                StaticJavaParser.parseClassOrInterfaceType(className),
                variableName);

        // Uses the no-argument constructor; no options are set here.
        ObjectCreationExpr objectCreationExpr = new ObjectCreationExpr();
        objectCreationExpr
                .setType(StaticJavaParser.parseClassOrInterfaceType(className));

        variableDeclarator.setInitializer(objectCreationExpr);
        VariableDeclarationExpr variableDeclarationExpr = new VariableDeclarationExpr(
                variableDeclarator);
        plotOptions = new ExpressionStmt(variableDeclarationExpr);

        JavaRewriterUtil.addImport(compilationUnit,
                StaticJavaParser
                        .parseClassOrInterfaceType(
                                "com.vaadin.flow.component.charts.model."
                                        + className)
                        .getNameWithScope());

        // Added after the import so the declaration and its import appear together before the
        // caller's setPlotOptions call.
        insertionPoint.add(plotOptions);

        return variableName;
    }

    /**
     * Supports four chart types, ignoring case; any other type throws IllegalArgumentException.
     */
    private static String getChartClassName(String type) {
        if (type.equalsIgnoreCase("bar")) {
            return "PlotOptionsBar";
        } else if (type.equalsIgnoreCase("line")) {
            return "PlotOptionsLine";
        } else if (type.equalsIgnoreCase("pie")) {
            return "PlotOptionsPie";
        } else if (type.equalsIgnoreCase("column")) {
            return "PlotOptionsColumn";
        } else {
            throw new IllegalArgumentException("Invalid chart type: " + type);
        }
    }
}
