/*
 * Startup runs in a fixed order: the JSON data and the Velocity renderer feed the Spring context,
 * which must be refreshed before its bean factory builds the plug-in's filters, servlets and REST
 * resources, and only then does Jetty start; stop shuts Jetty before it closes Spring.
 */
package standin;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host program: loads the plug-in from its atlassian-plugin.xml, creates its components with
 * Spring and its servlets, filters and REST resources by constructor autowiring, and serves them on localhost with
 * Jetty and Jersey. It authenticates by HTTP Basic or by the session that a log-in set, and sets its own framing
 * headers before the plug-in's filters run.
 */
public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);

    public final HostServices services;
    public final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    private final Server server;

    public static void main(String[] args) throws Exception {
        try {
            Entra.start(Integer.getInteger("entra.port", 443), System.getProperty("entra.keystore", "stubs/host/target/entra.p12"));
        } catch (IOException e) {
            log.error("The Entra ID stand-in did not start, so Teams sign-in cannot reach it", e);
        }
        Host host = new Host(Integer.getInteger("host.port", 2990), new File(System.getProperty("host.home", "target/host-home")));
        log.info("Host stand-in serving on http://localhost:{}", host.port());
        host.server.join();
    }

    public Host(int port, File home) throws Exception {
        home.mkdirs();
        services = new HostServices(new JSONObject(resource("host-data.json")), home);
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        TemplateRenderer renderer = (name, model, writer) -> velocity.getTemplate(name, "UTF-8").merge(new VelocityContext(model), writer);

        Element plugin;
        try (InputStream xml = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        }
        spring.registerBean(HostServices.class, () -> services);
        spring.registerBean(TemplateRenderer.class, () -> renderer);
        spring.scan(plugin.getAttribute("key")); // the plug-in key is its base package
        spring.refresh();
        AutowireCapableBeanFactory beans = spring.getAutowireCapableBeanFactory();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder((Filter) this::authenticate), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element filter : children(plugin, "servlet-filter")) {
            // The location and weight attributes of a servlet-filter descriptor are not read.
            // Every plug-in filter therefore runs in document order after this host's
            // authentication filter, whereas the real host places filters by those attributes.
            FilterHolder holder = new FilterHolder((Filter) beans.createBean(Class.forName(filter.getAttribute("class"))));
            for (String pattern : texts(filter, "url-pattern")) context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
        }
        for (Element servlet : children(plugin, "servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) beans.createBean(Class.forName(servlet.getAttribute("class"))));
            for (String pattern : texts(servlet, "url-pattern")) context.addServlet(holder, "/plugins/servlet" + pattern);
        }
        for (Element rest : children(plugin, "rest")) {
            ResourceConfig resources = new ResourceConfig();
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (String restPackage : texts(rest, "package"))
                for (BeanDefinition resource : scanner.findCandidateComponents(restPackage))
                    resources.register(beans.createBean(Class.forName(resource.getBeanClassName())));
            context.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(context);
        server.start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        spring.close();
    }

    static String resource(String name) throws IOException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }

    private static List<String> texts(Element parent, String tag) {
        return children(parent, tag).stream().map(element -> element.getTextContent().trim()).toList();
    }

    private void authenticate(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String header = request.getHeader("Authorization");
        HttpSession session = request.getSession(false);
        String username = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length < 2 || !services.authenticate(credentials[0], credentials[1])) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            username = credentials[0];
        } else if (session != null && session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY) instanceof Principal principal) {
            username = principal.getName();
        }
        response.setHeader("Content-Security-Policy", "frame-ancestors 'self'");
        response.setHeader("X-Frame-Options", "DENY");
        String user = username;
        chain.doFilter(user == null ? request : new HttpServletRequestWrapper(request) {
            @Override
            public Principal getUserPrincipal() {
                return () -> user;
            }

            @Override
            public String getRemoteUser() {
                return user;
            }
        }, response);
    }
}
