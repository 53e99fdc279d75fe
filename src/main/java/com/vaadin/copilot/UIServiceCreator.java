/*
 * Generates Java source for a bean class, a Spring Data JPA repository interface and a Spring
 * service from a list of bean fields. Each one is built as a JavaParser syntax tree and written
 * through ProjectFileManager into the module's first Java source root. createServiceAndBean runs
 * the steps in order: bean, then repository (JPA only), then service. Each step throws
 * IllegalArgumentException if its target file exists, so files written by earlier steps stay on
 * disk when a later step fails. Example data becomes INSERT statements appended to data.sql for
 * JPA, or a static initializer filling a static list for in-memory storage, using two per-type
 * value formatters.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.vaadin.copilot.plugins.info.JdkInfo;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.shared.util.SharedUtil;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no state; the only fields are the two static ISO formatters, so any instance
 * behaves the same.
 */
public class UIServiceCreator {

    public enum DataStorage {
        JPA, IN_MEMORY
    }

    /**
     * javaType is a fully qualified class name such as java.lang.String, or a primitive name such
     * as boolean; the value formatters switch on this exact string, and a dot in it makes the
     * generated code import the type.
     */
    public record FieldInfo(String name, String javaType) {
        /**
         * Both the "name" and "javaType" keys must be present, since each is read with get and
         * then asText with no null check.
         */
        public static FieldInfo fromJson(JsonNode json) {
            return new FieldInfo(json.get("name").asText(), json.get("javaType").asText());
        }

        public JsonNode toJson() {
            var json = JacksonUtils.createObjectNode();
            json.put("name", name());
            json.put("javaType", javaType());
            return json;
        }
    }

    /**
     * The order of fields decides the order of generated fields and accessors, the
     * createExampleData parameters and the SQL column list.
     */
    public record BeanInfo(String fullyQualifiedBeanName, FieldInfo[] fields) {
    }

    /**
     * Each exampleData map is keyed by field name, and null means no example data is generated; a
     * null package name makes the derived repository or service name keep the bean's own package.
     */
    public record ServiceAndBeanInfo(BeanInfo beanInfo, DataStorage dataStorage, boolean browserCallable,
            List<Map<String, Object>> exampleData, String servicePackageName, String repositoryPackageName) {

        public String getBeanName() {
            return beanInfo().fullyQualifiedBeanName();
        }

        /**
         * For bean com.example.data.Person with repositoryPackageName com.example.repo the result
         * is com.example.repo.PersonRepository; with a null package it is
         * com.example.data.PersonRepository.
         */
        public String getRepositoryName() {
            String base;
            if (repositoryPackageName() != null) {
                base = repositoryPackageName() + "." + Util.getSimpleName(getBeanName());
            } else {
                base = getBeanName();
            }
            return base + "Repository";
        }

        /**
         * Built like getRepositoryName: bean com.example.data.Person with servicePackageName
         * com.example.service gives com.example.service.PersonService.
         */
        public String getServiceName() {
            String base;
            if (servicePackageName() != null) {
                base = servicePackageName() + "." + Util.getSimpleName(getBeanName());
            } else {
                base = getBeanName();
            }
            return base + "Service";
        }
    }

    /**
     * Returns true only when JdkInfo reports HotswapSolution.NONE. The service is created last
     * because its source imports the bean and, for JPA, the repository by name.
     */
    public boolean createServiceAndBean(ServiceAndBeanInfo serviceAndBeanInfo,
            JavaSourcePathDetector.ModuleInfo moduleInfo) throws IOException {
        var jdkInfo = JdkInfo.get();
        boolean needsRestart = jdkInfo.runningWith() == JdkInfo.HotswapSolution.NONE;

        // An exception here stops the chain before the repository or service is written.
        createBean(serviceAndBeanInfo.beanInfo(), serviceAndBeanInfo.dataStorage, moduleInfo);
        createRepository(serviceAndBeanInfo, moduleInfo);
        createService(serviceAndBeanInfo, moduleInfo);

        return needsRestart;
    }

    /**
     * The target file is the first Java source path plus a filename derived from the fully
     * qualified class name. Fields are added in one loop and accessors in a second, so every field
     * precedes every method in the output.
     */
    void createBean(BeanInfo beanInfo, DataStorage dataStorage, JavaSourcePathDetector.ModuleInfo moduleInfo)
            throws IOException {
        var beanName = beanInfo.fullyQualifiedBeanName();
        var filename = Util.getFilenameFromClassName(beanName);
        var javaFile = new File(moduleInfo.javaSourcePaths().get(0).toFile(), filename);

        // The check runs before any code is generated, so an existing bean file is never
        // overwritten.
        if (javaFile.exists()) {
            throw new IllegalArgumentException("File " + javaFile + " already exists");
        }

        var clazz = createClass(beanName);
        // createClass attaches the class to a fresh CompilationUnit, so the lookup finds it and
        // imports can be added to that unit.
        var compilationUnit = clazz.findCompilationUnit().orElseThrow();

        if (dataStorage == DataStorage.JPA) {
            compilationUnit.addImport("jakarta.persistence.Entity");
            clazz.addMarkerAnnotation("Entity");
        }

        // The field is declared with the simple type name; the matching import for a dotted type
        // is added in the accessor loop below.
        for (var field : beanInfo.fields()) {
            // For example name String => private String name;

            var fieldDeclaration = clazz.addField(Util.getSimpleName(field.javaType()), field.name(),
                    Modifier.Keyword.PRIVATE);

            if (dataStorage == DataStorage.JPA) {
                // Only a field named exactly "id" gets @Id, and no generated-value annotation is
                // added, so ids must come from the stored data.
                if (field.name().equals("id")) {
                    compilationUnit.addImport("jakarta.persistence.Id");
                    fieldDeclaration.addMarkerAnnotation("Id");
                }

                // UUID fields get @JdbcTypeCode(Types.VARCHAR), which stores them as character
                // data; data.sql writes UUIDs as quoted string literals.
                if (field.javaType().equals(UUID.class.getName())) {
                    compilationUnit.addImport("org.hibernate.annotations.JdbcTypeCode");
                    compilationUnit.addImport("java.sql.Types");

                    AnnotationExpr jdbcTypeAnnotation = new SingleMemberAnnotationExpr(new Name("JdbcTypeCode"),
                            new FieldAccessExpr(new NameExpr("Types"), "VARCHAR"));
                    fieldDeclaration.addAnnotation(jdbcTypeAnnotation);
                }
            }

        }

        // Any dotted type is imported here, java.lang types included. The getter name depends on
        // both field name and type, while the setter name depends on the name alone.
        for (var field : beanInfo.fields()) {
            var simpleJavaType = Util.getSimpleName(field.javaType());
            if (field.javaType().contains(".")) {
                compilationUnit.addImport(field.javaType());
            }
            // Getter
            var getter = clazz.addMethod(Util.getGetterName(field.name, field.javaType), Modifier.Keyword.PUBLIC);
            getter.setType(simpleJavaType);
            // Accessor bodies are built from statement text, so each field name must be a valid
            // Java identifier or the statement cannot be parsed.
            getter.setBody(new BlockStmt().addStatement("return " + field.name() + ";"));
            // Setter
            var setter = clazz.addMethod(Util.getSetterName(field.name), Modifier.Keyword.PUBLIC);
            setter.addParameter(simpleJavaType, field.name());
            setter.setBody(
                    new BlockStmt().addStatement("this." + field.name() + " = " + field.name() + ";"));
        }

        ProjectFileManager.get().writeFile(javaFile, "New bean", compilationUnit.toString());
    }

    /**
     * Generates the service class. Pageable is imported for both storage kinds because both
     * produce a list(Pageable) method.
     */
    private void createService(ServiceAndBeanInfo serviceAndBeanInfo,
            JavaSourcePathDetector.ModuleInfo moduleInfo) throws IOException {
        var beanName = serviceAndBeanInfo.getBeanName();
        var serviceName = serviceAndBeanInfo.getServiceName();
        var repositoryName = serviceAndBeanInfo.getRepositoryName();
        var filename = Util.getFilenameFromClassName(serviceName);
        var javaFile = new File(moduleInfo.javaSourcePaths().get(0).toFile(), filename);

        // When this fails, the bean file and, for JPA, the repository file have already been
        // written.
        if (javaFile.exists()) {
            throw new IllegalArgumentException("File " + javaFile + " already exists");
        }

        var clazz = createClass(serviceName);
        var compilationUnit = clazz.findCompilationUnit().orElseThrow();
        var simpleBeanName = Util.getSimpleName(beanName);
        var simpleRepositoryName = Util.getSimpleName(repositoryName);

        compilationUnit.addImport("org.springframework.stereotype.Service");
        compilationUnit.addImport(beanName);
        compilationUnit.addImport("org.springframework.data.domain.Pageable");

        clazz.addMarkerAnnotation("Service");

        // A browser-callable service gets both @BrowserCallable and @AnonymousAllowed, each with
        // its import.
        if (serviceAndBeanInfo.browserCallable()) {
            compilationUnit.addImport("com.vaadin.hilla.BrowserCallable");
            clazz.addMarkerAnnotation("BrowserCallable");

            compilationUnit.addImport(AnonymousAllowed.class);
            clazz.addMarkerAnnotation(AnonymousAllowed.class.getSimpleName());
        }

        // The repository is injected through the constructor into a final field, and list returns
        // the content of one repository page.
        if (serviceAndBeanInfo.dataStorage() == DataStorage.JPA) {
            compilationUnit.addImport(repositoryName);
            compilationUnit.addImport(List.class);

            clazz.addField(simpleRepositoryName, "repository", Modifier.Keyword.PRIVATE, Modifier.Keyword.FINAL);

            var constructor = clazz.addConstructor(Modifier.Keyword.PUBLIC);
            constructor.addParameter(simpleRepositoryName, "repository");
            constructor.setBody(new BlockStmt().addStatement("this.repository = repository;"));

            var listMethod = clazz.addMethod("list", Modifier.Keyword.PUBLIC);
            listMethod.addParameter("Pageable", "pageable");
            listMethod.setType("List<" + simpleBeanName + ">");
            listMethod.setBody(new BlockStmt()
                    .addStatement("return repository.findAll(pageable).getContent();"));

            // For JPA, write INSERT INTO statements to data.sql
            if (serviceAndBeanInfo.exampleData() != null) {
                // The column list is computed once from the fields, and each row's values follow
                // the same field order. For bean Person with fields firstName and age (Integer)
                // and row {firstName=Ann, age=30.0}, the statement is INSERT INTO person
                // (first_name, age) VALUES ('Ann', 30);
                var exampleData = serviceAndBeanInfo.exampleData();

                // Property names as SQL column identifiers
                var propertyNames = Arrays.stream(serviceAndBeanInfo.beanInfo().fields())
                        .map(FieldInfo::name).map(UIServiceCreator::getSqlIdentifier).collect(Collectors.joining(", "));

                List<String> statements = new ArrayList<>();
                // A key missing from a row makes data.get return null, which becomes SQL null, or
                // false for a primitive boolean field.
                for (Map<String, Object> data : exampleData) {
                    var propertyValues = Arrays.stream(serviceAndBeanInfo.beanInfo().fields())
                            .map(fieldInfo -> getDataSqlValueForField(fieldInfo, data.get(fieldInfo.name())))
                            .collect(Collectors.joining(", "));

                    var statement = "INSERT INTO " + getSqlIdentifier(simpleBeanName) + " (" + propertyNames
                            + ") VALUES (" + propertyValues + ");";
                    statements.add(statement);
                }

                // data.sql lives in the first resource path; its existing content is kept and the
                // new statements are appended.
                var dataSqlFile = new File(moduleInfo.resourcePaths().get(0).toFile(), "data.sql");
                var dataSql = "";
                if (dataSqlFile.exists()) {
                    dataSql = ProjectFileManager.get().readFile(dataSqlFile);
                }
                // A newline is added only to non-empty content without one, so the first new
                // statement starts on its own line and an empty file gets no leading blank line.
                if (!dataSql.endsWith("\n") && !dataSql.isEmpty()) {
                    dataSql += "\n";
                }
                // Statements are joined without a trailing newline, so the next append supplies
                // the separator through the check above.
                dataSql += String.join("\n", statements);

                ProjectFileManager.get().writeFile(dataSqlFile, "data.sql update", dataSql);
            }

        } else if (serviceAndBeanInfo.dataStorage() == DataStorage.IN_MEMORY) {
            // The generated data list is static, so all service instances share it.
            // CopyOnWriteArrayList lets reads iterate while save or delete replace the backing
            // array.
            compilationUnit.addImport(CopyOnWriteArrayList.class);

            compilationUnit.addImport(List.class);
            compilationUnit.addImport(Objects.class);
            compilationUnit.addImport(Optional.class);

            // Data field as thread safe list
            clazz
                    .addField("List<" + simpleBeanName + ">", "data", Modifier.Keyword.PRIVATE, Modifier.Keyword.STATIC,
                            Modifier.Keyword.FINAL)
                    .getVariables().get(0)
                    .setInitializer("new CopyOnWriteArrayList<>()");

            // Builds a private static factory whose parameters follow the field order, then one
            // static-initializer call per example row, so the list is filled once when the class
            // is loaded.
            if (serviceAndBeanInfo.exampleData() != null) {
                // Add private static method
                // private static Person createExampleData(String name, int age) {
                // Person p = new Person();
                // p.setName(name);
                // p.setAge(age);
                // return p;
                // }
                // Add calls to createExampleData in static block

                // e.g. Person
                var itemType = StaticJavaParser.parseClassOrInterfaceType(simpleBeanName);
                // for classes with an outer scope, e.g. FormLike.Form, get the
                // simple name instead
                var simpleItemType = itemType.clone().setScope(null);
                // The factory's return type and the created object use the unscoped type, matching
                // how the generated code refers to the bean.
                var createExampleDataMethod = clazz.addMethod("createExampleData", Modifier.Keyword.PRIVATE,
                        Modifier.Keyword.STATIC);
                createExampleDataMethod.setType(simpleItemType);
                // Relies on addMethod giving the new method a body block to append statements to.
                var createExampleDataMethodBody = createExampleDataMethod.getBody().get();

                // The local variable is the simple bean name lowercased with the English locale,
                // e.g. Person gives person.
                var itemVariable = simpleBeanName.toLowerCase(Locale.ENGLISH);
                // Person person = new Person();
                var createItemExpr = new ObjectCreationExpr(null, simpleItemType, NodeList.nodeList());
                var createItemVariable = new VariableDeclarationExpr(
                        new VariableDeclarator(simpleItemType, itemVariable, createItemExpr));
                createExampleDataMethodBody.addStatement(createItemVariable);

                // Each field adds one parameter and one setter call, in field order; dotted types
                // are imported so the parameter's simple type name resolves.
                Arrays.stream(serviceAndBeanInfo.beanInfo().fields()).forEach(fieldInfo -> {
                    var parameterName = fieldInfo.name();
                    var javaType = fieldInfo.javaType();
                    var simpleJavaType = Util.getSimpleName(javaType);
                    if (javaType.contains(".")) {
                        compilationUnit.addImport(javaType);
                    }
                    // private static Person createExampleData(String name) {
                    createExampleDataMethod.addParameter(simpleJavaType, parameterName);

                    var setter = Util.getSetterName(parameterName);
                    // p.setName(name);
                    createExampleDataMethodBody.addStatement(new ExpressionStmt(new MethodCallExpr(
                            new NameExpr(itemVariable), setter, NodeList.nodeList(new NameExpr(parameterName)))));

                });

                // return person;
                createExampleDataMethodBody.addStatement("return " + itemVariable + ";");

                // Created only when example data exists, so a service without example data has no
                // static initializer.
                var staticBlockBody = clazz.addStaticInitializer();

                serviceAndBeanInfo.exampleData().forEach(exampleDataItem -> {
                    var parameters = Arrays.stream(serviceAndBeanInfo.beanInfo().fields()).map(fieldInfo -> {
                        var parameterName = fieldInfo.name();
                        // A key missing from a row is logged and passed as the null fallback,
                        // which is null or false for a primitive boolean, so the call keeps one
                        // argument per parameter.
                        if (!exampleDataItem.containsKey(parameterName)) {
                            getLogger().warn("Missing parameter {} in example data", parameterName);
                            return getJavaSourceValueForField(fieldInfo, null);
                        }
                        return getJavaSourceValueForField(fieldInfo, exampleDataItem.get(parameterName));
                    }).collect(Collectors.joining(", "));

                    // The arguments line up with the factory parameters because both are produced
                    // by iterating the same fields array.
                    staticBlockBody.addStatement("data.add(createExampleData(" + parameters + "));");
                });
            }

            var listMethod = clazz.addMethod("list", Modifier.Keyword.PUBLIC);
            listMethod.addParameter("Pageable", "pageable");
            listMethod.setType("List<" + simpleBeanName + ">");
            // Returns one page from the in-memory list. For example, with 25 items, offset 20 and
            // page size 10, the result is items 20 to 24, because both indexes are clamped to the
            // list size; an offset past the end gives an empty page.
            listMethod.setBody(new BlockStmt()
                    .addStatement("int from = (int) Math.min(pageable.getOffset(), data.size());")
                    .addStatement("int to = (int) Math.min(pageable.getOffset() + pageable.getPageSize(), data.size());")
                    .addStatement("return data.subList(from, to);"));

            // save replaces the stored item whose id equals the value's id, keeping its position.
            // Otherwise it assigns the largest stored id plus one and appends: stored ids 1 and 4
            // give the new item 5, and an empty list gives 1. The generated code expects getId and
            // setId to use Long.
            var saveMethod = clazz.addMethod("save", Modifier.Keyword.PUBLIC);
            saveMethod.addParameter(simpleBeanName, "value");
            saveMethod.setType(simpleBeanName);

            var saveMethodBody = """
                    {
                    Optional<%s> existingItem = data.stream().filter(item -> Objects.equals(item.getId(), value.getId())).findFirst();
                    existingItem.ifPresentOrElse(item -> {
                        int index = data.indexOf(item);
                        data.set(index, value);
                    }, () -> {
                        Long maxId = data.stream().map(%s::getId).max(Long::compareTo).orElse(0L);
                        value.setId(maxId + 1L);
                        data.add(value);
                    });
                    return value;
                    }
                    """.formatted(simpleBeanName, simpleBeanName);

            // The multi-statement body with lambdas is parsed from text; the outer braces in the
            // text block are what make it a parseable block.
            saveMethod.setBody(StaticJavaParser.parseBlock(saveMethodBody));

            // Delete
            var deleteMethod = clazz.addMethod("delete", Modifier.Keyword.PUBLIC);
            // Removes every item with a matching id; an unknown id leaves the list unchanged.
            deleteMethod.addParameter("Long", "id");
            deleteMethod.setType("void");
            deleteMethod.setBody(
                    new BlockStmt().addStatement(
                            "data.removeIf(item -> Objects.equals(item.getId(), id));"));
        }

        // The service is written last, only after any data.sql update.
        ProjectFileManager.get().writeFile(javaFile, "New service", compilationUnit.toString());
    }

    /**
     * Returns the SQL identifier for the given camelCased value, e.g. turn
     * orderDetails to order_details.
     */
    private static String getSqlIdentifier(String camelCase) {
        // firstToLower runs first so a class name works as well as a property name, e.g.
        // OrderDetails gives order_details and Person gives person.
        return SharedUtil.camelCaseToDashSeparated(SharedUtil.firstToLower(camelCase)).replace("-",
                "_");
    }

    /**
     * Returns Java expression text for a value of the field's type, used as an argument in the
     * generated static initializer. A null value gives "false" for a primitive boolean and "null"
     * for every other type. Numbers from JSON may carry decimals: a Long value of 12.0 gives 12L
     * and an Integer 7.0 gives 7.
     */
    static String getJavaSourceValueForField(FieldInfo fieldInfo, Object value) {
        if (value == null) {
            if (fieldInfo.javaType().equals("boolean")) {
                return "false";
            }
            return "null";

        }

        return switch (fieldInfo.javaType()) {
            case "java.lang.String" -> "\"" + escapeJavaString(String.valueOf(value)) + "\"";
            case "java.lang.Long" -> stripDecimals(value) + "L";
            case "java.lang.Integer" -> stripDecimals(value);
            case "java.lang.Double" -> value + "d";
            case "java.lang.Boolean" -> String.valueOf(value);
            case "java.lang.Float" -> value + "f";
            // The import needed by BigDecimal, UUID, LocalDate and LocalDateTime expressions comes
            // from the factory parameter loop, which imports every dotted field type.
            case "java.math.BigDecimal" -> "new BigDecimal(\"" + value + "\")";
            case "java.util.UUID" -> "UUID.fromString(\"" + ensureUUID(value) + "\")";
            case "java.time.LocalDate" -> {
                var localDate = parseLocalDate(value);
                // A value that does not parse as an ISO date has already been logged by
                // parseLocalDate and becomes the literal null.
                yield localDate != null
                        ? "LocalDate.of(" + localDate.getYear() + ", " + localDate.getMonthValue() + ", "
                                + localDate.getDayOfMonth() + ")"
                        : "null";
            }
            case "java.time.LocalDateTime" -> {
                var localDateTime = parseLocalDateTime(value);
                yield localDateTime != null
                        ? "LocalDateTime.of(" + localDateTime.getYear() + ", " + localDateTime.getMonthValue() + ", "
                                + localDateTime.getDayOfMonth() + ", " + localDateTime.getHour() + ", "
                                + localDateTime.getMinute() + ", " + localDateTime.getSecond() + ")"
                        : "null";
            }
            // Primitive types such as int or double, and any type not listed, fall back to the
            // value's toString text.
            default -> {
                getLogger().debug("Using default toString for type " + fieldInfo.javaType());
                yield String.valueOf(value);
            }
        };
    }

    // Escapes a value so it can be placed inside a Java string literal
    private static String escapeJavaString(String value) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The same ISO formatters parse example values and format the SQL literals, so SQL output uses
     * the same ISO layout as the input.
     */
    private static DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME;

    private static DateTimeFormatter isoDateFormatter = DateTimeFormatter.ISO_DATE;

    /**
     * Any parse failure is logged with the input and returns null, which callers turn into the
     * literal null.
     */
    private static LocalDate parseLocalDate(Object value) {
        try {
            return LocalDate.from(isoDateFormatter.parse(String.valueOf(value)));
        } catch (Exception e) {
            getLogger().warn("Unable to parse LocalDate from '{}'", value, e);
        }
        return null;
    }

    /**
     * Like parseLocalDate, but the text must carry a time part to produce a LocalDateTime.
     */
    private static LocalDateTime parseLocalDateTime(Object value) {
        try {
            return LocalDateTime.from(isoDateTimeFormatter.parse(String.valueOf(value)));
        } catch (Exception e) {
            getLogger().warn("Unable to parse LocalDateTime from '{}'", value, e);
        }
        return null;
    }

    /**
     * Returns the SQL literal for one value in a data.sql INSERT. Strings, UUIDs and dates are
     * single-quoted with quotes escaped by Util.escapeSingleQuote. Numbers and booleans are
     * written bare, and nulls follow the same rule as the Java formatter.
     */
    static String getDataSqlValueForField(FieldInfo fieldInfo, Object value) {
        if (value == null) {
            if (fieldInfo.javaType().equals("boolean")) {
                return "false";
            }
            return "null";
        }

        return switch (fieldInfo.javaType()) {
            case "java.lang.String" -> "'" + Util.escapeSingleQuote(String.valueOf(value)) + "'";
            // Long and Integer drop any fractional part, so 30.0 becomes 30 and no L suffix is
            // added in SQL.
            case "java.lang.Long", "java.lang.Integer" -> stripDecimals(value);
            case "java.lang.Double", "java.lang.Boolean", "java.lang.Float",
                    "java.math.BigDecimal" ->
                String.valueOf(value);
            case "java.util.UUID" -> "'" + ensureUUID(value) + "'";
            case "java.time.LocalDate" -> {
                var localDate = parseLocalDate(value);
                yield localDate != null ? "'" + Util.escapeSingleQuote(isoDateFormatter.format(localDate)) + "'"
                        : "null";
            }
            case "java.time.LocalDateTime" -> {
                var localDateTime = parseLocalDateTime(value);
                // The ISO date-time text has its T separator replaced by a space, giving the date,
                // a space and the time inside quotes.
                if (localDateTime != null) {
                    yield "'"
                            + Util.escapeSingleQuote(
                                    isoDateTimeFormatter.format(localDateTime).replace('T', ' '))
                            + "'";
                } else {
                    getLogger().debug("Unknown value for LocalDateTime of type {}: {}", value.getClass(),
                            value);
                    yield "null";
                }
            }
            default -> {
                getLogger().debug("Using default toString for type " + fieldInfo.javaType());
                yield String.valueOf(value);
            }
        };

    }

    /**
     * Makes sure this value looks like a valid UUID substituting invalid
     * characters with f.
     */
    private static String ensureUUID(Object value) {
        // Only characters are replaced; length and dash positions stay as given. For example 12g4
        // becomes 12f4.
        return String.valueOf(value).replaceAll("[^0-9a-fA-F-]", "f");
    }

    private static String stripDecimals(Object value) {
        // Removes everything from the first dot onward, so 42.0 gives 42 and a value without a dot
        // is returned unchanged.
        return String.valueOf(value).replaceFirst("\\..*", "");
    }

    /**
     * The logger is looked up on each call rather than cached in a field.
     */
    private static Logger getLogger() {
        return LoggerFactory.getLogger(UIServiceCreator.class);
    }

    /**
     * The returned class belongs to a new compilation unit, so callers reach that unit through
     * findCompilationUnit to add imports.
     */
    private ClassOrInterfaceDeclaration createClass(String className) {
        return createCompilationUnit(className).addClass(Util.getSimpleName(className));
    }

    /**
     * Used for the repository, which is generated as an interface rather than a class.
     */
    private ClassOrInterfaceDeclaration createInterface(String className) {
        return createCompilationUnit(className).addInterface(Util.getSimpleName(className));
    }

    /**
     * A class name without a package yields an empty package name, and the unit is left in the
     * default package.
     */
    private CompilationUnit createCompilationUnit(String className) {
        var compilationUnit = new CompilationUnit();
        var packageName = Util.getPackageName(className);
        if (!packageName.isEmpty()) {
            compilationUnit.setPackageDeclaration(packageName);
        }
        return compilationUnit;
    }

    /**
     * Does nothing unless storage is JPA. The generated interface extends JpaRepository with Long
     * as the id type and JpaSpecificationExecutor, both typed to the bean's simple name, and has
     * no methods of its own.
     */
    private void createRepository(ServiceAndBeanInfo serviceAndBeanInfo,
            JavaSourcePathDetector.ModuleInfo moduleInfo) throws IOException {
        if (serviceAndBeanInfo.dataStorage != DataStorage.JPA) {
            return;
        }

        var beanName = serviceAndBeanInfo.getBeanName();
        var repositoryName = serviceAndBeanInfo.getRepositoryName();
        var filename = Util.getFilenameFromClassName(repositoryName);
        var javaFile = new File(moduleInfo.javaSourcePaths().get(0).toFile(), filename);

        // When this fails, the bean file has already been written, and no service file is created.
        if (javaFile.exists()) {
            throw new IllegalArgumentException("File " + javaFile + " already exists");
        }

        var clazz = createInterface(repositoryName);
        var compilationUnit = clazz.findCompilationUnit().orElseThrow();
        var simpleBeanName = Util.getSimpleName(beanName);

        compilationUnit.addImport("org.springframework.data.jpa.repository.JpaRepository");
        compilationUnit.addImport("org.springframework.data.jpa.repository.JpaSpecificationExecutor");
        compilationUnit.addImport(beanName);

        clazz.addExtendedType("JpaRepository<" + simpleBeanName + ", Long>");
        clazz.addExtendedType("JpaSpecificationExecutor<" + simpleBeanName + ">");

        ProjectFileManager.get().writeFile(javaFile, "New repository", compilationUnit.toString());
    }
}
