package com.vaadin.copilot.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import com.example.Application;
import com.example.views.AboutView;
import com.example.views.HelloView;
import com.example.views.LayoutsView;
import com.example.views.PeopleView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.base.devserver.DevToolsMessageHandler;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.di.Lookup;
import com.vaadin.flow.di.LookupInitializer;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.internal.CurrentInstance;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.DefaultDeploymentConfiguration;
import com.vaadin.flow.server.InitParameters;
import com.vaadin.flow.server.RequestHandler;
import com.vaadin.flow.server.VaadinContext;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.VaadinServletService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.frontend.FrontendUtils;
import com.vaadin.flow.server.startup.ApplicationConfiguration;
import com.vaadin.flow.server.startup.ApplicationRouteRegistry;
import com.vaadin.flow.server.startup.DefaultApplicationConfigurationFactory;

import jakarta.servlet.ServletContext;

import org.springframework.boot.Banner;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Does the dev server's part for the plug-in: sets up a development-mode Flow application from the
 * sample project in {@code example/sample} (copied to a temporary folder), loads the plug-in with
 * {@link ServiceLoader}, and passes it one JSON message a line from standard input, printing what it
 * sends back. Tests use {@link #start()} and {@link #send(String)}.
 */
public class ExampleHost {

    /** The views of the sample project, in the order they are added to the UI. */
    private static final List<Class<? extends Component>> VIEWS = List.of(HelloView.class, AboutView.class,
            PeopleView.class, LayoutsView.class);

    /** A message that the plug-in sent back. */
    public record Message(String command, Object data) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final Path projectFolder;
    public final VaadinServletService service;
    public final VaadinSession session;
    public final UI ui;
    public final List<Component> views = new ArrayList<>();
    public final List<DevToolsMessageHandler> plugins = new ArrayList<>();
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    /** Prints each message sent back when set. */
    private PrintStream out;
    private final DevToolsInterface devTools = new DevToolsInterface() {
        @Override
        public void send(String command, Object data) {
            messages.add(new Message(command, data));
            if (out != null) {
                out.println("<- " + command + " " + toJson(data));
            }
        }
    };

    private ExampleHost(Path projectFolder, boolean spring) throws Exception {
        this.projectFolder = projectFolder;
        ServletContext servletContext = servletContext();
        if (spring) {
            SpringSample.start(servletContext);
        }
        VaadinServletContext context = new VaadinServletContext(servletContext);
        new LookupInitializer().initialize(context, new HashMap<>(),
                lookup -> context.setAttribute(Lookup.class, lookup));
        Map<String, String> properties = new HashMap<>();
        properties.put(FrontendUtils.PROJECT_BASEDIR, projectFolder.toString());
        properties.put(InitParameters.SERVLET_PARAMETER_PRODUCTION_MODE, "false");
        ApplicationConfiguration appConfig = new DefaultApplicationConfigurationFactory() {
            ApplicationConfiguration create() {
                return doCreate(context, properties);
            }
        }.create();
        context.setAttribute(ApplicationConfiguration.class, appConfig);
        Properties initParameters = new Properties();
        initParameters.putAll(properties);
        DeploymentConfiguration config = new DefaultDeploymentConfiguration(appConfig, ExampleHost.class,
                initParameters);
        VaadinServlet servlet = new VaadinServlet() {
            @Override
            public ServletContext getServletContext() {
                return servletContext;
            }
        };
        service = new VaadinServletService(servlet, config) {
            @Override
            protected VaadinContext constructVaadinContext() {
                return context;
            }

            @Override
            protected List<RequestHandler> createRequestHandlers() {
                return new ArrayList<>(); // the host serves no HTTP requests
            }
        };
        service.init();
        ApplicationRouteRegistry registry = ApplicationRouteRegistry.getInstance(context);
        for (Class<? extends Component> view : VIEWS) {
            registry.setRoute(view.getAnnotation(Route.class).value(), view, List.of());
        }

        ReentrantLock lock = new ReentrantLock();
        session = new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock; // a container keeps it in the HTTP session, which the host does not have
            }
        };
        CurrentInstance.setCurrent(session);
        session.lock();
        try {
            session.setConfiguration(config);
            ui = new UI();
            ui.getInternals().setSession(session);
            ui.doInit(null, 1, "example");
            session.addUI(ui);
            CurrentInstance.setCurrent(ui);
            for (Class<? extends Component> view : VIEWS) {
                Component component = view.getDeclaredConstructor().newInstance();
                views.add(component);
                ui.add(component);
            }
        } finally {
            session.unlock();
        }
        UI.setCurrent(null);
        ServiceLoader.load(DevToolsMessageHandler.class).forEach(plugins::add);
    }

    /**
     * Sets up the application on a fresh copy of the sample project, loads the plug-in and connects
     * it. The service and the session stay current in the calling thread.
     */
    public static ExampleHost start() throws Exception {
        return start(null, false);
    }

    /**
     * As {@link #start()}, printing each message sent back to {@code out} when not null, and starting the sample as
     * a Spring Boot application when {@code spring}.
     */
    public static ExampleHost start(PrintStream out, boolean spring) throws Exception {
        Path sample = Path.of("example/sample").toAbsolutePath();
        Path copy = Files.createTempDirectory("copilot-example");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(sample.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ExampleHost host = new ExampleHost(copy, spring);
        host.out = out;
        host.plugins.forEach(plugin -> plugin.handleConnect(host.devTools));
        return host;
    }

    /**
     * Passes one message, {@code {"command": "copilot-...", "data": {...}}}, to the plug-ins until
     * one handles it.
     *
     * @return whether a plug-in handled it
     */
    public boolean send(String line) throws IOException {
        ObjectNode message = (ObjectNode) MAPPER.readTree(line);
        String command = message.path("command").asText();
        JsonNode data = message.get("data");
        for (DevToolsMessageHandler plugin : plugins) {
            if (plugin.handleMessage(command, data, devTools)) {
                return true;
            }
        }
        return false;
    }

    /** Lists every component of the UI with its ids and type, one a line. */
    public void printComponents(PrintStream stream) {
        session.accessSynchronously(() -> ui.getChildren().forEach(view -> printTree(view, 0, stream)));
    }

    private void printTree(Component component, int depth, PrintStream stream) {
        stream.printf("%s{\"uiId\": %d, \"nodeId\": %d} %s%n", "  ".repeat(depth), ui.getUIId(),
                component.getElement().getNode().getId(), component.getClass().getName());
        component.getChildren().forEach(child -> printTree(child, depth + 1, stream));
    }

    private static String toJson(Object data) {
        if (data instanceof elemental.json.JsonValue value) {
            return value.toJson();
        }
        try {
            return MAPPER.writeValueAsString(data);
        } catch (IOException e) {
            return String.valueOf(data);
        }
    }

    /** Starts the sample's Spring Boot application in a web application context of the servlet context. */
    private static final class SpringSample {
        static void start(ServletContext servletContext) {
            ConfigurableApplicationContext spring = new SpringApplicationBuilder(Application.class)
                    .bannerMode(Banner.Mode.OFF).contextFactory(type -> {
                        var context = new AnnotationConfigServletWebApplicationContext();
                        context.setServletContext(servletContext);
                        return context;
                    }).run();
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        }
    }

    /** A servlet context that keeps attributes and has no init parameters, as a bare container's. */
    private static ServletContext servletContext() {
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        return (ServletContext) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getAttribute" -> attributes.get(args[0]);
                case "setAttribute" -> attributes.put((String) args[0], args[1]);
                case "removeAttribute" -> attributes.remove(args[0]);
                case "getAttributeNames" -> Collections.enumeration(attributes.keySet());
                case "getInitParameterNames" -> Collections.emptyEnumeration();
                case "getClassLoader" -> ExampleHost.class.getClassLoader();
                case "getContextPath" -> "";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "example servlet context";
                default -> null;
                });
    }

    /** Starts the host and passes standard input, one JSON message a line, to the plug-in. */
    public static void main(String[] args) throws Exception {
        // Spring is left out of the classpath with -Pwithout-spring
        ExampleHost host = start(System.out, ExampleHost.class.getClassLoader()
                .getResource("org/springframework/web/context/WebApplicationContext.class") != null);
        System.out.println("Project folder: " + host.projectFolder);
        System.out.println("Plug-ins: " + host.plugins.stream().map(p -> p.getClass().getName()).toList());
        System.out.println("Components:");
        host.printComponents(System.out);
        System.out.println("Type one message a line, e.g. {\"command\":\"copilot-get-routes\",\"data\":{\"reqId\":\"1\"}}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println("-> handled: " + host.send(line));
            } catch (Exception e) {
                System.out.println("-> failed: " + e);
            }
        }
        host.service.destroy();
        // the licence checker's log-in may leave a polling thread that would keep the host running
        System.exit(0);
    }
}
