/*
 * Receives dev-tools messages and passes each whose command starts with "copilot-" to a fixed list
 * of command handlers, with the prefix stripped. The handler list is built lazily on the first
 * connect or message from the current Vaadin service, so that first call must run where
 * VaadinService.getCurrent() is set. A Jackson message is re-parsed into an elemental JsonObject
 * and then takes the same path. Handlers are asked in list order, and the first one to return true
 * ends the search.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.ParserConfiguration;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.base.devserver.DevToolsMessageHandler;
import com.vaadin.copilot.ai.AICommandHandler;
import com.vaadin.copilot.javarewriter.SourceSyncChecker;
import com.vaadin.copilot.plugins.i18n.I18nHandler;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.startup.ApplicationConfiguration;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.util.List;

/**
 * The entry point that the dev server loads: creates the command handlers and hands each message
 * from the client to them.
 */
public class Copilot implements DevToolsMessageHandler {

    /**
     * The Java language level the project sources are parsed at.
     */
    public static final ParserConfiguration.LanguageLevel LANGUAGE_LEVEL = ParserConfiguration.LanguageLevel.JAVA_17;

    /**
     * Commands from the client carry this prefix.
     */
    static final String PREFIX = "copilot-";

    /**
     * Null until getCommands builds it; after that it is never replaced.
     */
    private List<CopilotCommand> commands;

    /**
     * Tells whether the plug-in itself is being developed, which makes it log more.
     *
     * @return true if the system property {@code copilot.development} is true
     */
    public static boolean isDevelopmentMode() {
        return Boolean.getBoolean("copilot.development");
    }

    /**
     * Synchronized so that concurrent first calls build only one list; later calls return that
     * same list.
     */
    private synchronized List<CopilotCommand> getCommands() {
        if (commands == null) {
            VaadinService service = VaadinService.getCurrent();
            ApplicationConfiguration configuration = ApplicationConfiguration.get(service.getContext());
            ProjectFileManager projectManager = ProjectFileManager.initialize(configuration);
            VaadinServletContext context = (VaadinServletContext) service.getContext();
            JavaRewriteHandler javaRewriteHandler = new JavaRewriteHandler(new SourceSyncChecker());
            commands = List.of(new RouteHandler(projectManager, context),
                    new ApplicationInitializer(projectManager, context), new JavaParserHandler(), javaRewriteHandler,
                    new I18nHandler(configuration, projectManager, javaRewriteHandler),
                    new UserInfoHandler(context), new AICommandHandler(projectManager));
        }
        return commands;
    }

    @Override
    public void handleConnect(DevToolsInterface devToolsInterface) {
        getCommands().forEach(command -> command.handleConnect(devToolsInterface));
    }

    @Override
    public boolean handleMessage(String command, JsonNode data, DevToolsInterface devToolsInterface) {
        if (!command.startsWith(PREFIX)) {
            return false;
        }
        // The Jackson tree is turned into text and parsed again by elemental, so the cast relies
        // on data being a JSON object.
        return handleMessage(command, (JsonObject) Json.parse(data.toString()), devToolsInterface);
    }

    @Override
    public boolean handleMessage(String command, JsonObject data, DevToolsInterface devToolsInterface) {
        // Checked again because this overload can also be called directly, not only from the
        // Jackson one.
        if (!command.startsWith(PREFIX)) {
            return false;
        }
        // For example, "copilot-get-routes" reaches the handlers as "get-routes".
        String name = command.substring(PREFIX.length());
        for (CopilotCommand copilotCommand : getCommands()) {
            if (copilotCommand.handleMessage(name, data, devToolsInterface)) {
                return true;
            }
        }
        return false;
    }
}
