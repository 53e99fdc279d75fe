/*
 * Receives dev-tools commands, finds the project source of the components they refer to, and
 * rewrites those Java files. The constructor maps each command name to a handler method.
 * handleMessage looks up that handler and creates fresh per-message helpers: a
 * ComponentSourceFinder stored in the sourceFinder field, a JavaFileSourceProvider for loading and
 * saving sources, and an ExceptionReportCreator. It then runs the handler and sends either
 * respData or an error response. Most handlers resolve a location with sourceFinder, turn it into
 * a ComponentInfo with ComponentInfoFinder, add it to the report, apply one JavaRewriter edit and
 * save through the provider. Because handlers read sourceFinder, they must only run from
 * handleMessage.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.customcomponent.CustomComponentApiSelection;
import com.vaadin.copilot.customcomponent.CustomComponentHelper;
import com.vaadin.copilot.customcomponent.CustomComponents;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;
import com.vaadin.copilot.exception.report.ExceptionReportRelevantPairData;
import com.vaadin.copilot.ide.IdeUtils;
import com.vaadin.copilot.javarewriter.ComponentAttachInfo;
import com.vaadin.copilot.javarewriter.ComponentCreateInfo;
import com.vaadin.copilot.javarewriter.ComponentInfo;
import com.vaadin.copilot.javarewriter.ComponentInfoFinder;
import com.vaadin.copilot.javarewriter.JavaBatchRewriter;
import com.vaadin.copilot.javarewriter.JavaComponent;
import com.vaadin.copilot.javarewriter.JavaDataProviderHandler;
import com.vaadin.copilot.javarewriter.JavaFileSourceProvider;
import com.vaadin.copilot.javarewriter.JavaRewriter;
import com.vaadin.copilot.javarewriter.JavaRewriterCopyPasteHandler;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.javarewriter.JavaSource;
import com.vaadin.copilot.javarewriter.SourceSyncChecker;
import com.vaadin.copilot.javarewriter.exception.ComponentInfoNotFoundException;
import com.vaadin.copilot.plugins.propertypanel.ComponentPropertyHelperUtil;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.flow.component.internal.ComponentTracker;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.server.VaadinSession;

import elemental.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles methods which rewrite java files.
 */
public class JavaRewriteHandler implements CopilotCommand {

    /**
     * Response keys written by handleCanBeEdited; each of its exits, including the error path,
     * sets both keys.
     */
    private static final String CAN_BE_EDITED = "canBeEdited";
    private static final String IS_TRANSLATION = "isTranslation";
    /**
     * Request key holding the component reference read by the alignment, styles, sizing, gap and
     * padding handlers.
     */
    private static final String COMPONENT_ID = "componentId";
    /**
     * Consulted only when a ComponentInfoNotFoundException escapes a handler, to choose between an
     * "out of sync" message and the generic error report.
     */
    private final SourceSyncChecker sourceSyncChecker;

    /**
     * Interface for handlers.
     */
    private interface Handler {
        /**
         * Common signature of every rewrite operation: it reads the request, writes reply fields
         * into respData, and adds context to the report that is filed if it throws.
         */
        void handle(
            JavaFileSourceProvider javaFileSourceProvider,
            JsonNode data,
            ObjectNode respData,
            ExceptionReportCreator exceptionReportCreator
        ) throws IOException;
    }

    /**
     * Associates a handler with a description of its action.
     */
    private static class RewriteHandler {

        /**
         * Verb phrase used to build "Failed to ..." error titles and debug log messages.
         */
        private final String what;
        private final Handler handler;

        public RewriteHandler(String what, Handler handler) {
            this.what = what;
            this.handler = handler;
        }

        public void handle(
            JavaFileSourceProvider javaFileSourceProvider,
            JsonNode data,
            ObjectNode respData,
            ExceptionReportCreator exceptionReportCreator
        ) throws IOException {
            // Delegates unchanged; any exception propagates to handleMessage, which turns it into
            // an error response.
            handler.handle(javaFileSourceProvider, data, respData, exceptionReportCreator);
        }

        /**
         * @return a descriptive text of the action
         */
        public String getWhat() {
            return what;
        }
    }

    /**
     * Replaced at the start of every handled message with a finder bound to the current
     * VaadinSession; every handler reads it instead of creating its own.
     */
    private ComponentSourceFinder sourceFinder;

    /**
     * Request key holding the component reference for the add-call, set-component-property and
     * can-be-edited handlers.
     */
    private static final String COMPONENT_PROPERTY = "component";

    /**
     * The property that should be checked for editability. See {@link #handleCanBeEdited} for details about what is
     * considered editable.
     */
    private static final String PROPERTY_TO_CHECK_PROPERTY = "propertyToCheck";

    /**
     * Component properties that are supported for "editable" checks. The names are compared case-insensitively.
     */
    private static final String[] supportedEditableProperties = { "label", "helperText", "text", "title" };

    /**
     * Command name to handler, filled once in the constructor and only read afterwards; a name
     * without an entry is not handled by this class.
     */
    private final Map<String, RewriteHandler> handlers = new HashMap<>();

    /**
     * The keys registered here are the exact command strings handleMessage receives, and each
     * success reply is sent under the key plus "-response".
     */
    public JavaRewriteHandler(SourceSyncChecker sourceSyncChecker) {
        this.sourceSyncChecker = sourceSyncChecker;

        handlers.put("set-component-property", new RewriteHandler("set component property", this::handleSetComponentProperty));
        handlers.put("add-call", new RewriteHandler("add call", this::handleAddCall));
        handlers.put("add-template", new RewriteHandler("add template", this::handleAddTemplate));
        handlers.put("delete-components", new RewriteHandler("delete components", this::handleDeleteComponents));
        handlers.put("duplicate-components", new RewriteHandler("duplicate components", this::handleDuplicateComponents));
        handlers.put("drag-and-drop", new RewriteHandler("drop component", this::handleDragAndDrop));
        handlers.put("set-alignment", new RewriteHandler("set alignment", this::handleAlignment));
        handlers.put("set-gap", new RewriteHandler("set gap", this::handleGap));
        handlers.put("wrap-with", new RewriteHandler("wrap with", this::handleWrapWith));
        handlers.put("set-styles", new RewriteHandler("set styles", this::handleSetStyles));
        handlers.put("set-padding", new RewriteHandler("set padding", this::handlePadding));
        handlers.put("copy", new RewriteHandler("copy", this::handleCopy));
        handlers.put("can-be-edited", new RewriteHandler("can be edited", this::handleCanBeEdited));
        handlers.put("set-sizing", new RewriteHandler("set sizing", this::handleSetSizing));
        handlers.put("connect-to-service", new RewriteHandler("connect to service", this::handleConnectToService));
        handlers.put("extract-component", new RewriteHandler("extract component", this::handleExtractComponent));
    }

    @Override
    public boolean handleMessage(String command, JsonObject data, DevToolsInterface devToolsInterface) {
        // Converts the elemental JSON to Jackson once, so every handler works only with JsonNode.
        return handleMessage(command, JacksonUtils.mapElemental(data), devToolsInterface);
    }

    public boolean handleMessage(String command, JsonNode data, DevToolsInterface devToolsInterface) {

        // An unregistered command returns false before any helper is created or any reply is sent.
        RewriteHandler handler = handlers.get(command);
        if (handler == null) {
            return false;
        }

        // reqId is required and is read before the try block, so a failure here is not turned into
        // an error response; once read, it is copied into every reply, whether success or error.
        String reqId = data.get("reqId").asText();
        // The source finder is bound to the session of the current message.
        sourceFinder = new ComponentSourceFinder(VaadinSession.getCurrent());

        // Created before the handler runs, so error replies also carry reqId and any fields the
        // handler set before it failed.
        ObjectNode respData = JacksonUtils.createObjectNode();
        respData.put("reqId", reqId);

        // One provider per message, so all files a request edits are loaded and saved through the
        // same instance.
        JavaFileSourceProvider javaFileSourceProvider = new JavaFileSourceProvider();

        ExceptionReportCreator exceptionReportCreator = new ExceptionReportCreator();

        // The title is set up front so the report is named after the action, whichever step later
        // fails.
        exceptionReportCreator.setTitle(getErrorMessage(handler));

        try {
            handler.handle(javaFileSourceProvider, data, respData, exceptionReportCreator);

            // Reached only when the handler returns normally, for example an "add-call" request is
            // answered with "add-call-response".
            devToolsInterface.send(command + "-response", respData);

        } catch (ComponentInfoNotFoundException e) {
            // When the checker flags the failure, the reply names the file, for example
            // "MainView.java may be out of sync. Please recompile and deploy the file", with "?"
            // if no Java file is known; this branch attaches no exception report.
            if (sourceSyncChecker.maybeOutOfSync(e)) {
                ErrorHandler.sendErrorResponse(devToolsInterface,
                    command,
                    respData,
                    e.getComponentTypeAndSourceLocation().javaFile().map(File::getName).orElse("?")
                        + " may be out of sync. Please recompile and deploy the file",
                    e);
            } else {
                // Otherwise this is handled like any other failure: it is logged at debug level
                // and sent with the collected report.
                getLogger().debug("Failed to {} for input {}", handler.getWhat(), data, e);
                ErrorHandler.sendErrorResponse(devToolsInterface,
                    command,
                    respData,
                    getErrorMessage(handler),
                    e,
                    exceptionReportCreator);
            }

        } catch (Exception e) {
            // Catches everything else, including the IllegalArgumentException and
            // IllegalStateException that handlers throw for unsupported requests.
            getLogger().debug("Failed to {} for input {}", handler.getWhat(), data, e);

            ErrorHandler.sendErrorResponse(devToolsInterface,
                command,
                respData,
                getErrorMessage(handler),
                e,
                exceptionReportCreator);
        }

        // True even after a failure, since the command belonged here and an error reply was
        // already sent.
        return true;
    }

    /**
     * Finds the type and source locations of a component of the current session's UIs, for other handlers.
     *
     * @param component
     *            the component reference, with "uiId" and "nodeId"
     * @return the type and locations of the component
     */
    public ComponentTypeAndSourceLocation findTypeAndSourceLocation(JsonObject component) {
        // Uses its own finder rather than the sourceFinder field, so it can be called outside
        // handleMessage without replacing the field's value.
        return new ComponentSourceFinder(VaadinSession.getCurrent())
                .findTypeAndSourceLocation(JacksonUtils.mapElemental(component));
    }

    private String getErrorMessage(RewriteHandler handler) {
        // For example, the "add call" handler yields "Failed to add call".
        return "Failed to " + handler.getWhat();
    }

    /**
     * Add call to source.
     */
    private void handleAddCall(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        String func = data.get("func").asText();
        String parameter = data.get("parameter").asText();
        // Optional offset counted from the first row the rewrite changed, not an absolute line; it
        // is null when the key is absent.
        Integer lineToShowInIde = data.has("lineToShowInIde") ? data.get("lineToShowInIde").asInt() : null;
        JsonNode component = data.get(COMPONENT_PROPERTY);

        // Context is added to the report before the lookup, so it is present even if locating the
        // source fails.
        exceptionReportCreator.addRelevantComponentNode("Component to Modify", component);
        exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Function", func));
        exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Parameter", parameter));

        ComponentTypeAndSourceLocation typeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(component);

        ComponentInfoFinder finder = new ComponentInfoFinder(javaFileSourceProvider, typeAndSourceLocation);
        ComponentInfo info = finder.find();
        exceptionReportCreator.addComponentInfo(info);

        // Rejects a method the component type cannot take with one argument before any source is
        // modified.
        if (!JavaRewriterUtil.hasSingleParameterMethod(info.type(), func)) {
            throw new IllegalArgumentException(
                "Component " + info.type().getName() + " does not support the given method " + func);
        }

        JavaRewriter rewriter = new JavaRewriter();
        rewriter.addCall(info, func, new JavaRewriter.Code(parameter));
        // The file is saved before the IDE is asked to open it, so the IDE shows the rewritten
        // content.
        javaFileSourceProvider.saveComponentInfoSourceFiles(info);

        if (lineToShowInIde != null) {
            showComponentSourceFileInIde(info, lineToShowInIde);
        }
    }

    /**
     * Opens at most one file. The create-location source wins when it changed; the attach-location
     * source is used only if the create source is absent or unchanged. If neither changed, nothing
     * is opened.
     */
    private void showComponentSourceFileInIde(ComponentInfo info, int lineToShowInIde) {

        if (info.componentCreateInfoOptional().isPresent()) {
            ComponentCreateInfo componentCreateInfo = info.componentCreateInfoOptional().get();

            if (componentCreateInfo.getJavaSource().isChanged()) {
                showFileInIde(componentCreateInfo.getJavaSource(), lineToShowInIde);
                return;
            }
        }

        if (info.componentAttachInfoOptional().isPresent()) {
            ComponentAttachInfo componentAttachInfo = info.componentAttachInfoOptional().get();

            if (componentAttachInfo.getJavaSource().isChanged()) {
                showFileInIde(componentAttachInfo.getJavaSource(), lineToShowInIde);
            }
        }
    }

    private void showFileInIde(JavaSource source, int lineToShowInIde) {
        int firstModifiedRow = source.getFirstModifiedRow();
        int lineNumber = firstModifiedRow + lineToShowInIde;

        IdeUtils.openFile(source.getFile(), lineNumber);

        // The repeat request runs asynchronously after one second, so the message thread does not
        // wait for it.
        CompletableFuture.runAsync(() -> {
            try {

                /*
                 * Due to some unpredictability in certain IDEs, one additional request is sent as well after a short
                 * timeout.
                 */
                Thread.sleep(1000);
                IdeUtils.openFile(source.getFile(), lineNumber);
            } catch (InterruptedException e) {
                getLogger().error("Failed to show file in IDE", e);
                // Restores the interrupt flag after logging so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Deletes the given components together with their children that are defined in the same source file.
     *
     * @param data               The JSON request data.
     * @param respData           The JSON response data.
     * @param exceptionReportCreator The report which is filed in case of an exception.
     */
    private void handleDeleteComponents(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) {
        // withArray returns the existing array or creates an empty one, so a request without
        // "components" deletes nothing.
        ArrayNode componentsJson = data.withArray("components");

        String activeJavaClassName = safeGet(data, "activeJavaClassName");
        // Drill-down mode applies only when the active class is itself a custom component; it
        // narrows deletion to code in that class.
        boolean drilledDownComponent = activeJavaClassName != null && CustomComponents.isCustomComponent(
            activeJavaClassName);

        List<ComponentTypeAndSourceLocation> components = new ArrayList<>();
        for (int i = 0; i < componentsJson.size(); i++) {
            // Each selected component expands to itself plus its descendants defined in the same
            // existing source file.
            List<ComponentTypeAndSourceLocation> found = findTypeAndSourceLocationIncludingChildren(componentsJson.get(i));

            exceptionReportCreator.addRelevantComponentNode("Delete requested", componentsJson.get(i));

            components.addAll(found);
        }

        // A node is kept if its create or attach location in the project passes the check below.
        // In drill-down mode the class must equal the active class; an inner class counts by its
        // prefix before "$", so with active "com.example.Card", "com.example.Card$Row" is kept.
        // Otherwise any location outside a custom component is enough. A node with no project
        // location at all is dropped, because anyMatch on an empty stream is false.
        List<ComponentInfo> componentInfos = components.stream().filter(typeAndSourceLocation -> {
            // Keep nodes with a create or attach location in the active class, or outside custom components

            return Stream.of(typeAndSourceLocation.createLocationInProject(), typeAndSourceLocation.attachLocationInProject()).flatMap(
                Optional::stream).map(ComponentTracker.Location::className).anyMatch(locationClass -> {
                if (drilledDownComponent) {

                    if (locationClass.contains("$")) {
                        // Inner classes count as the enclosing class

                        return locationClass.substring(0, locationClass.indexOf("$")).equals(activeJavaClassName);

                    } else {
                        return locationClass.equals(activeJavaClassName);
                    }
                } else {
                    return !CustomComponents.isCustomComponent(locationClass);
                }
            });
        }).map(typeAndSourceLocation -> {
            try {
                // find declares IOException, which a stream lambda cannot throw, so it is rethrown
                // as an unchecked exception; the original cause is not kept.
                return new ComponentInfoFinder(javaFileSourceProvider, typeAndSourceLocation).find();
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to find component info");
            }
        }).toList();

        // The resolved infos are recorded before any edit, so the report has them if a delete
        // fails.
        exceptionReportCreator.addComponentInfo(componentInfos);

        JavaRewriter javaRewriter = new JavaRewriter();

        // Every deletion is applied before any file is saved, so each file is written after all
        // edits to it are in place.
        componentInfos.forEach(javaRewriter::delete);
        componentInfos.forEach(javaFileSourceProvider::saveComponentInfoSourceFiles);
    }

    /**
     * Returns the root first, followed by its qualifying descendants in depth-first order.
     */
    private List<ComponentTypeAndSourceLocation> findTypeAndSourceLocationIncludingChildren(JsonNode object) {
        ArrayList<ComponentTypeAndSourceLocation> all = new ArrayList<>();

        ComponentTypeAndSourceLocation root = sourceFinder.findTypeAndSourceLocation(object, true);

        addRecursively(all, root);

        return all;
    }

    private ComponentTypeAndSourceLocation findTypeAndSourceLocationIncludingFirstLevelChildren(JsonNode object) {
        return sourceFinder.findTypeAndSourceLocation(object, true);
    }

    private void addRecursively(ArrayList<ComponentTypeAndSourceLocation> all, ComponentTypeAndSourceLocation root) {
        // The root is always included, even without a source file; the root's file, which may be
        // null, is the reference its descendants are compared against.
        all.add(root);
        addChildrenRecursively(all, root, root.javaFile().orElse(null));
    }

    private void addChildrenRecursively(
        ArrayList<ComponentTypeAndSourceLocation> all,
        ComponentTypeAndSourceLocation parent,
        File rootFile
    ) {
        // Recursion continues through children that are not added, so a grandchild in the root's
        // file is still collected even if its parent is defined elsewhere.
        for (ComponentTypeAndSourceLocation child : parent.children()) {
            // If a child is defined in an existing source file that is the same as the root's, then add it to the
            // list
            File childFile = child.javaFile().orElse(null);

            // The file must exist on disk; a child that names a file that is not there is not
            // added.
            boolean childSourcesInProject = childFile != null && childFile.exists();
            // When the root has no file, this is always false, so only the root itself ends up in
            // the list.
            boolean childInRootFile = rootFile != null && rootFile.equals(childFile);

            if (childSourcesInProject && childInRootFile) {
                all.add(child);
            }

            addChildrenRecursively(all, child, rootFile);
        }
    }

    /**
     * Handles copying a component. The copied component and its children are returned to the front end as JSON.
     *
     * @param data     The JSON data sent from the front end. It should contain a "componentId" and a "uiId" key
     *                 specifying the source component.
     * @param response The JSON response to be sent back to the front end.
     * @throws IOException If an I/O error occurs.
     */
    private void handleCopy(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode response,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        int componentId = data.get("componentId").asInt();
        int uiId = data.get("uiId").asInt();

        // Only looks up the component and serializes it; no source file is changed by a copy.
        ComponentTypeAndSourceLocation copiedComponent = sourceFinder.findTypeAndSourceLocation(uiId, componentId, true);

        JavaRewriterCopyPasteHandler handler = new JavaRewriterCopyPasteHandler();

        JavaComponent copiedJavaComponent = handler.getCopiedJavaComponent(javaFileSourceProvider,
            copiedComponent,
            exceptionReportCreator);

        // The component is sent as a JSON string inside the reply rather than as a nested object.
        response.put("component", CopilotJacksonUtils.writeValueAsString(copiedJavaComponent));

    }

    /**
     * Duplicates the given components. This handles the case where multiple JavaFileSources are affected.
     *
     * @param data           The JSON data sent from the front end, which includes the components to duplicate.
     * @param respData       The JSON response object to be populated and sent back to the front end.
     * @param exceptionReportCreator The report which is filed in case of an exception.
     */
    private void handleDuplicateComponents(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) {
        ArrayNode componentsJson = data.withArray("components");

        ArrayList<ComponentTypeAndSourceLocation> components = new ArrayList<>();
        List<ComponentTypeAndSourceLocation> selectedComponents = new ArrayList<>();

        for (int i = 0; i < componentsJson.size(); i++) {
            // Each entry of the array is one selected root component.
            ComponentTypeAndSourceLocation root = sourceFinder.findTypeAndSourceLocation(componentsJson.get(i), true);

            exceptionReportCreator.addRelevantComponentNode("Duplicate", componentsJson.get(i));
            selectedComponents.add(root);
            // components gathers every root plus its same-file descendants for the batch rewriter,
            // while selectedComponents keeps only the roots that are actually duplicated.
            addRecursively(components, root);
        }

        JavaBatchRewriter batchRewriter = new JavaBatchRewriter(javaFileSourceProvider, components, exceptionReportCreator);

        // Only the selected roots are duplicated; their descendants are in the working set but are
        // not duplicated on their own.
        selectedComponents.forEach(batchRewriter::duplicate);

        // All changes made by the duplicate calls are written in one step after every duplicate is
        // done.
        batchRewriter.writeResult();
    }

    /**
     * Replaces the components passed with a wrapper-component and moves the components into it. The changes are
     * saved to the source files of the components.
     */
    private void handleWrapWith(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        ArrayNode componentsJson = data.withArray("components");
        // The wrapper is built from its JSON description; the components read below are then moved
        // into it.
        JavaComponent wrapperComponent = JavaComponent.componentFromJson(data.get("wrapperComponent"));

        List<ComponentTypeAndSourceLocation> components = new ArrayList<>();

        for (int i = 0; i < componentsJson.size(); i++) {
            components.add(sourceFinder.findTypeAndSourceLocation(componentsJson.get(i)));
        }

        // Ensure that the first component is in a .java-file.
        File javaFile = ProjectFileManager.get().getSourceFile(components.get(0).getCreateLocationOrThrow());

        // Only the first component's create file is checked. An empty "components" array already
        // fails on the line above with an index error, which handleMessage reports.
        KotlinUtil.throwIfKotlin(javaFile);

        JavaRewriter rewriter = new JavaRewriter();
        List<ComponentInfo> componentInfos = new ArrayList<>();

        for (ComponentTypeAndSourceLocation typeAndSourceLocation : components) {
            // Every component is resolved before any rewrite, so a lookup failure leaves all files
            // untouched.
            ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, typeAndSourceLocation).find();
            componentInfos.add(componentInfo);
        }

        exceptionReportCreator.addComponentInfo(componentInfos);

        // The merge edits the sources of the gathered infos in memory; nothing is written until
        // the loop below saves each one.
        rewriter.mergeAndReplace(componentInfos, wrapperComponent);

        for (ComponentInfo componentInfo : componentInfos) {
            javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
        }

    }

    private void handleSetComponentProperty(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        String property = data.get("property").asText();
        Object value;

        try {
            // If the value cannot be extracted, the whole request is added to the report and the
            // same exception is rethrown unchanged.
            value = ComponentPropertyHelperUtil.extractPropertyValueFromJson(data);
        } catch (Exception e) {
            exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Request", data.toString()));
            throw e;
        }

        JsonNode component = data.get(COMPONENT_PROPERTY);
        ComponentTypeAndSourceLocation typeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(component);

        // Data provider items are only changed for String values.
        if (JavaDataProviderHandler.isDataProviderItemChange(typeAndSourceLocation) && value instanceof String valueStr) {
            JavaDataProviderHandler dataProviderHandler = new JavaDataProviderHandler(javaFileSourceProvider,
                typeAndSourceLocation,
                exceptionReportCreator);

            JavaSource javaSource = dataProviderHandler.handleSetComponentProperty(javaFileSourceProvider,
                property,
                valueStr);

            ProjectFileManager.get().writeFile(javaSource.getFile(),
                JavaFileSourceProvider.UNDO_LABEL,
                javaSource.getResult());

            return;
        }

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, typeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();
        // The setter name is derived from the property name and the component's runtime type.
        String setter = JavaRewriterUtil.getSetterName(property, componentInfo.type(), true);

        // A null value removes the setter call instead of writing a null argument.
        if (value != null) {
            JavaRewriter.ReplaceResult result = rewriter.replaceFunctionCall(componentInfo, setter, value);
            // "variableRenamedTo" is added to the reply only when the rewrite renamed the
            // component's variable.
            if (result.variableRenamedTo() != null) {
                respData.put("variableRenamedTo", result.variableRenamedTo());
            }
        } else {
            rewriter.removePropertySetter(componentInfo, setter);
        }

        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handleAddTemplate(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        String whereJsonKey = "where";
        String refNodeJsonKey = "refNode";
        List<JavaComponent> template = JavaComponent.componentsFromJson(data.withArray("template"));

        JavaRewriter.Where where = null;
        // "where" is optional here; when it is absent or JSON null, null is passed to the
        // rewriter. The English locale keeps upper-casing independent of the default locale, so
        // "before" always becomes BEFORE; an unknown name makes valueOf throw.
        if (data.hasNonNull(whereJsonKey)) {
            where = JavaRewriter.Where.valueOf(data.get(whereJsonKey).asText().toUpperCase(Locale.ENGLISH));
        }

        // The reference node goes through drilled-down analysis when applicable; otherwise it uses
        // the normal lookup.
        ComponentTypeAndSourceLocation refSource = getRealOrAnalyzedComponentTypeAndSourceLocation(data, refNodeJsonKey);

        exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Where", String.valueOf(where)));
        exceptionReportCreator.addRelevantComponentNode("Reference Node", data.get(refNodeJsonKey));

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, refSource).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();

        CustomComponentApiSelection customComponentApiSelection = CustomComponentHelper.extractFromRequest(data);

        // "javaFieldsForLeafComponents" must be present in the request. The second option is
        // always false here, and both custom-component fields are null when no API was selected.
        JavaRewriter.AddTemplateOptions options = new JavaRewriter.AddTemplateOptions(
            data.get("javaFieldsForLeafComponents").asBoolean(),
            false,
            customComponentApiSelection != null ? customComponentApiSelection.methodName() : null,
            customComponentApiSelection != null ? customComponentApiSelection.action() : null
        );

        exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Selected API", CopilotJacksonUtils.writeValueAsString(customComponentApiSelection)));

        rewriter.addComponentUsingTemplate(componentInfo, where, template, options);
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handleDragAndDrop(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        // Unlike add-template, "where" is required here; a missing key fails before anything is
        // resolved.
        JavaRewriter.Where where = JavaRewriter.Where.valueOf(data.get("where").asText().toUpperCase(Locale.ENGLISH));

        ComponentTypeAndSourceLocation dragged = getRealOrAnalyzedComponentTypeAndSourceLocation(data, "dragged");
        ComponentTypeAndSourceLocation container = getRealOrAnalyzedComponentTypeAndSourceLocation(data, "container");
        // "insertBefore" is read and resolved only for BEFORE; for any other position it may be
        // absent and null is passed on.
        ComponentTypeAndSourceLocation insertBefore = (where == JavaRewriter.Where.BEFORE)
            ? sourceFinder.findTypeAndSourceLocation(data.get("insertBefore"))
            : null;

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, container).find();

        JavaRewriter rewriter = new JavaRewriter();
        // Compares the two Optional files, so two components without a file also count as the same
        // file. A move across files is rejected before any rewrite.
        if (!dragged.javaFile().equals(container.javaFile())) {
            throw new IllegalArgumentException("Cannot move a component in one file (" + dragged.javaFile().orElse(null) + ") to another file (" + container.javaFile().orElse(null) + ")");
        }

        CustomComponentApiSelection customComponentApiSelection = CustomComponentHelper.extractFromRequest(data);
        // The selection is reported only when the request carries one, unlike in add-template.
        if (customComponentApiSelection != null) {
            exceptionReportCreator.addRelevantPair(new ExceptionReportRelevantPairData("Selected API", CopilotJacksonUtils.writeValueAsString(customComponentApiSelection)));
        }
        JavaRewriter.MoveTemplateOptions options = new JavaRewriter.MoveTemplateOptions(
            customComponentApiSelection != null ? customComponentApiSelection.methodName() : null,
            customComponentApiSelection != null ? customComponentApiSelection.action() : null
        );

        ComponentInfo draggedRef = new ComponentInfoFinder(javaFileSourceProvider, dragged).find();
        ComponentInfo containerRef = new ComponentInfoFinder(javaFileSourceProvider, container).find();
        ComponentInfo insertBeforeRef = insertBefore == null
            ? null
            : new ComponentInfoFinder(javaFileSourceProvider, insertBefore).find();

        exceptionReportCreator.addComponentInfo(draggedRef);

        // The dragged node's info is the only one recorded in the report, just before the move is
        // applied.
        rewriter.moveComponent(draggedRef, containerRef, insertBeforeRef, where, options);
        // Saves the files reachable from the container's ComponentInfo, which is where a same-file
        // move lands.
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private ComponentTypeAndSourceLocation getRealOrAnalyzedComponentTypeAndSourceLocation(JsonNode data, String nodeKey) throws IOException {
        // For a drilled-down component, its source file is analyzed by nodeId and uiId, and an
        // empty result fails the request. Otherwise the regular location lookup is used.
        if (CustomComponentHelper.isDrilledDownComponent(VaadinSession.getCurrent(), data, data.get(nodeKey))) {
            JsonNode component = data.get(nodeKey);
            return sourceFinder.analyzeSourceFileAndGetComponentTypeAndSourceLocation(
                    component.get("nodeId").asInt(),
                    component.get("uiId").asInt())
                .orElseThrow(() -> new RuntimeException("Could not find ref source file"));
        }
        return sourceFinder.findTypeAndSourceLocation(data.get(nodeKey));
    }

    private void handleAlignment(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(
            data.get(COMPONENT_ID));

        // safeGet gives null for a missing key or JSON null, so the rewriter gets null for any
        // alignment that was not sent.
        String alignItemsClassName = safeGet(data, "alignItemsClassName");
        String justifyContentClassName = safeGet(data, "justifyContentClassName");

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();
        rewriter.setAlignment(componentInfo, alignItemsClassName, justifyContentClassName);
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handleSetStyles(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(
            data.get(COMPONENT_ID));

        ArrayNode added = data.withArray("added");
        ArrayNode removed = data.withArray("removed");

        // Starts with every removed key; a key that is also in "added" is taken out in the next
        // loop, so adding wins. For example, removed [color] with added [color=red] only sets
        // color to red.
        Set<String> toRemove = new HashSet<>();
        for (int i = 0; i < removed.size(); i++) {
            toRemove.add(removed.get(i).get("key").asText());
        }

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();

        for (int i = 0; i < added.size(); i++) {
            JsonNode rule = added.get(i);
            String key = rule.get("key").asText();
            String value = rule.get("value").asText();

            rewriter.setStyle(componentInfo, key, value);

            // Removing here prevents the same key from being set and then cleared by the loop
            // below.
            toRemove.remove(key);
        }

        for (String key : toRemove) {
            // A null value clears the style rule for this key.
            rewriter.setStyle(componentInfo, key, null);
        }

        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handleConnectToService(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        // Checked before any lookup, so non-Spring applications fail without any source being
        // read.
        if (!SpringBridge.isSpringAvailable()) {
            throw new IllegalStateException("Connecting to a service is only supported for Spring applications");
        }

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(data.get("componentId"));

        ComponentInfoFinder componentInfoFinder = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation);
        ComponentInfo componentInfo = componentInfoFinder.find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();

        JsonNode service = data.get("service");
        String serviceClassName = service.get("className").asText();
        String serviceMethodName = service.get("methodName").asText();
        // The service description comes entirely from the request: return type and parameter types
        // are deserialized from JSON.
        JavaReflectionUtil.TypeInfo methodReturnType = JacksonUtils.readToObject(service.get("returnType"),
            JavaReflectionUtil.TypeInfo.class);
        List<JavaReflectionUtil.ParameterTypeInfo> parameters = JacksonUtils.stream(
                service.withArray("parameters"))
            .map(parameter -> JacksonUtils.readToObject(parameter, JavaReflectionUtil.ParameterTypeInfo.class))
            .toList();

        // The return type must have exactly one type parameter, which becomes the item type. For
        // example, List<Person> gives Person, while a raw or two-parameter type is rejected.
        if (methodReturnType.typeParameters().size() != 1) {
            throw new IllegalArgumentException("Method return type " + methodReturnType + " is not a List of items");
        }

        JavaReflectionUtil.TypeInfo itemTypeInfo = methodReturnType.typeParameters().get(0);
        String itemType = itemTypeInfo.typeName();
        // The item type's properties in declaration order; the one named "id" is dropped before
        // they are handed to the rewriter.
        List<UIServiceCreator.FieldInfo> propertiesInSourceOrder = JavaRewriterUtil.getPropertiesInSourceOrder(itemType);
        if (!propertiesInSourceOrder.isEmpty()) {
            // Remove the id property
            propertiesInSourceOrder.removeIf(fieldInfo -> fieldInfo.name().equals("id"));
        }

        // Grid is tested first and receives the whole property list. A ComboBox receives only the
        // first String-typed property, which is null when there is none.
        if (isGrid(componentInfo)) {
            rewriter.setGridDataSource(componentInfo,
                serviceClassName,
                serviceMethodName,
                parameters,
                itemType,
                propertiesInSourceOrder);
        } else if (isComboBox(componentInfo)) {
            // Look for the first String property
            UIServiceCreator.FieldInfo firstStringProperty = propertiesInSourceOrder.stream()
                .filter(f -> f.javaType().equals(ConnectToService.STRING_TYPE))
                .findFirst()
                .orElse(null);
            rewriter.setComboBoxDataSource(componentInfo,
                serviceClassName,
                serviceMethodName,
                parameters,
                itemType,
                firstStringProperty);
        } else {
            // Any other component type is rejected and nothing is saved.
            throw new IllegalArgumentException("Connecting to a service is not supported for "
                + componentInfo.type().getName());
        }
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private boolean isGrid(ComponentInfo componentInfo) {
        return isComponent(componentInfo, "com.vaadin.flow.component.grid.Grid");
    }

    private boolean isComboBox(ComponentInfo componentInfo) {
        return isComponent(componentInfo, "com.vaadin.flow.component.combobox.ComboBox");
    }

    /**
     * Loads the class by name, so the check also works when Grid or ComboBox is not on the
     * classpath; then it returns false. isAssignableFrom also matches subclasses.
     */
    private boolean isComponent(ComponentInfo componentInfo, String componentClass) {
        try {
            return Class.forName(componentClass).isAssignableFrom(componentInfo.type());
        } catch (Exception e) {
            return false;
        }
    }

    private void handleExtractComponent(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {
        final ComponentTypeAndSourceLocation rootComponent = sourceFinder.findTypeAndSourceLocation(
            data.get("component"), true);

        // The root's info is recorded in the report before the child tree is resolved.
        final ComponentInfo rootComponentInfo = new ComponentInfoFinder(javaFileSourceProvider, rootComponent).find();

        exceptionReportCreator.addComponentInfo(rootComponentInfo);

        final JavaRewriter rewriter = new JavaRewriter();

        // Keyed by reference identity, so each ComponentInfo object maps to its own children even
        // if two infos compare equal.
        final IdentityHashMap<ComponentInfo, List<ComponentInfo>> childrenMap = new IdentityHashMap<>();
        populateChildren(rootComponent, rootComponentInfo, childrenMap, javaFileSourceProvider);

        // Extract the component tree into a new class.
        final String generatedClassName = rewriter.extractComponent(rootComponentInfo, childrenMap,
            "MyComponent");

        // Save the modified root component file.
        javaFileSourceProvider.saveComponentInfoSourceFiles(rootComponentInfo);

        // Tell the front end the generated class name and where it is used in the root component file.
        respData.put("generatedClassName", generatedClassName);
        // Reply fields: the root's create file name and full path, plus the one-based line where
        // the generated class name first appears.
        respData.put("fileName", rootComponent.getCreateLocationOrThrow().filename());
        respData.put("filePath", rootComponentInfo.getCreateLocationFileOrThrowIfNull().getPath());
        // One is added to the found index, so a match at index 9 is sent as 10; if no line
        // contains the name, no "lineNumber" key is sent.
        JavaRewriterUtil.findLineContaining(rootComponentInfo.getCreateLocationCompilationUnitOrThrowIfNull(),
            generatedClassName).ifPresent(lineNumber -> respData.put("lineNumber", lineNumber + 1));
    }

    /**
     * Walks the runtime tree depth-first. Every visited node gets an entry, with an empty list for
     * a leaf, and a child's entry is added before its parent's.
     */
    private void populateChildren(
        ComponentTypeAndSourceLocation component,
        ComponentInfo componentInfo,
        IdentityHashMap<ComponentInfo, List<ComponentInfo>> childrenMap,
        JavaFileSourceProvider javaFileSourceProvider
    ) throws IOException {
        List<ComponentTypeAndSourceLocation> children = component.children();
        List<ComponentInfo> childComponentInfo = new ArrayList<>();
        for (ComponentTypeAndSourceLocation child : children) {
            // A child without a create location in the project is skipped together with its whole
            // subtree.
            if (child.createLocationInProject().isEmpty()) {
                continue;
            }
            ComponentInfo childInfo = new ComponentInfoFinder(javaFileSourceProvider, child).find();
            populateChildren(child, childInfo, childrenMap, javaFileSourceProvider);
            childComponentInfo.add(childInfo);
        }
        childrenMap.put(componentInfo, childComponentInfo);
    }

    private void handleSetSizing(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(
            data.get(COMPONENT_ID));
        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JsonNode changesJson = data.get("changes");
        // All requested sizing keys and values are passed together to a single setSizing call.
        HashMap<String, String> changes = CopilotJacksonUtils.toMap(changesJson);
        JavaRewriter rewriter = new JavaRewriter();
        rewriter.setSizing(componentInfo, changes);
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handleGap(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(
            data.get(COMPONENT_ID));

        // safeGet gives null for any gap class not sent; "all", "row" and "column" are independent
        // optional keys.
        String lumoClassAll = safeGet(data, "all");
        String lumoClassRow = safeGet(data, "row");
        String lumoClassColumn = safeGet(data, "column");

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();
        // setGap takes the column class before the row class, so the arguments are ordered to
        // match.
        rewriter.setGap(componentInfo, lumoClassAll, lumoClassColumn, lumoClassRow);
        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private void handlePadding(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode respData,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        ComponentTypeAndSourceLocation componentTypeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(
            data.get(COMPONENT_ID));

        // Each side is optional and becomes null when absent, alongside an optional "all" class.
        String allPaddingLumoClass = safeGet(data, "all");
        String topPaddingLumoClass = safeGet(data, "top");
        String rightPaddingLumoClass = safeGet(data, "right");
        String bottomPaddingLumoClass = safeGet(data, "bottom");
        String leftPaddingLumoClass = safeGet(data, "left");

        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, componentTypeAndSourceLocation).find();

        exceptionReportCreator.addComponentInfo(componentInfo);

        JavaRewriter rewriter = new JavaRewriter();

        rewriter.setPadding(componentInfo,
            allPaddingLumoClass,
            topPaddingLumoClass,
            rightPaddingLumoClass,
            bottomPaddingLumoClass,
            leftPaddingLumoClass);

        javaFileSourceProvider.saveComponentInfoSourceFiles(componentInfo);
    }

    private String safeGet(JsonNode data, String key) {
        // Returns null for a missing key or JSON null; any other node is converted with asText.
        return data.hasNonNull(key) ? data.get(key).asText() : null;
    }

    private void handleCanBeEdited(
        JavaFileSourceProvider javaFileSourceProvider,
        JsonNode data,
        ObjectNode response,
        ExceptionReportCreator exceptionReportCreator
    ) throws IOException {

        JsonNode component = data.get(COMPONENT_PROPERTY);
        String propertyToCheck = data.get(PROPERTY_TO_CHECK_PROPERTY).asText();

        // Case-insensitive, so "Label" or "TITLE" pass. Any other property answers false/false at
        // once, without looking up the source.
        if (Arrays.stream(supportedEditableProperties).noneMatch(property -> property.equalsIgnoreCase(propertyToCheck))) {
            response.put(CAN_BE_EDITED, false);
            response.put(IS_TRANSLATION, false);
            return;
        }

        // Errors in this lookup are outside the try below, so they produce an error response
        // instead of a false answer.
        ComponentTypeAndSourceLocation typeAndSourceLocation = sourceFinder.findTypeAndSourceLocation(component);
        ComponentInfoFinder finder = new ComponentInfoFinder(javaFileSourceProvider, typeAndSourceLocation);
        ComponentInfo info = finder.find();

        exceptionReportCreator.addComponentInfo(info);

        JavaRewriter rewriter = new JavaRewriter();

        try {
            // The value is returned as the rewriter found it in source: a String literal counts as
            // editable, while an expression such as a method call does not.
            Object result = rewriter.getPropertyValue(info, propertyToCheck);

            // String values are editable
            response.put(CAN_BE_EDITED, result instanceof String);

            // Calls to getTranslation(...) are translations
            if (result instanceof MethodCallExpr methodCallExpr) {
                // A call to getTranslation is flagged as a translation, but is not editable since it is
                // not a String.
                response.put(IS_TRANSLATION, methodCallExpr.getNameAsString().equals("getTranslation"));
            } else {
                response.put(IS_TRANSLATION, false);
            }
        } catch (Exception e) {
            // A property value that cannot be read is logged, answered with false/false, and no
            // error response is sent.
            getLogger().error("Failed to check if property can be edited", e);
            // A property value that cannot be read is not editable
            response.put(CAN_BE_EDITED, false);
            response.put(IS_TRANSLATION, false);
        }
    }

    private Logger getLogger() {
        // The logger is named after the runtime class of this handler.
        return LoggerFactory.getLogger(getClass());
    }

}
