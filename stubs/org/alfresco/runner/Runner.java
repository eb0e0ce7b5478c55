// Stand-in for the host's runner: loads the host's context file and the module's context, fills the store from a
// seed folder and serves every web script descriptor's URL on 127.0.0.1 under /alfresco/service.
package org.alfresco.runner;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.extensions.webscripts.Content;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Match;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Runner {
    private static final Log logger = LogFactory.getLog(Runner.class);
    private static final String WEBSCRIPTS = "alfresco/extension/templates/webscripts/";
    private static final Pattern DESCRIPTOR = Pattern.compile(".*/" + WEBSCRIPTS + "(.*/)([^/]+)\\.(get|post|put|delete)\\.desc\\.xml");
    private static final Pattern URL_VAR = Pattern.compile("\\{(\\w+)\\}");

    private record Script(String method, Pattern url, List<String> vars, String beanId, String template, boolean needsUser) {
    }

    public final ClassPathXmlApplicationContext context;
    public final HttpServer server;
    private final List<Script> scripts = new ArrayList<>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);

    public Runner(int port, File seed) throws Exception {
        context = new ClassPathXmlApplicationContext("alfresco/host-context.xml", "classpath*:alfresco/module/*/module-context.xml");
        NodeService nodeService = context.getBean("NodeService", NodeService.class);
        seed(nodeService, seed, nodeService.resolve("Company Home"), "admin");
        freemarker.setClassForTemplateLoading(Runner.class, "/" + WEBSCRIPTS);
        freemarker.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        for (Resource resource : context.getResources("classpath*:" + WEBSCRIPTS + "**/*.desc.xml")) {
            Matcher m = DESCRIPTOR.matcher(resource.getURL().toString());
            if (!m.matches()) {
                continue;
            }
            String desc = new String(resource.getInputStream().readAllBytes(), UTF_8);
            // Only the first url element is taken, cut at any query part; real descriptors may
            // list several URLs and each one is served.
            String url = desc.replaceAll("(?s).*<url>([^<?]+).*", "$1");
            List<String> vars = new ArrayList<>();
            Matcher v = URL_VAR.matcher(url);
            while (v.find()) {
                vars.add(v.group(1));
            }
            String base = m.group(1) + m.group(2) + "." + m.group(3);
            // Any authentication level other than none, admin included, only requires some user
            // name here; the real runtime also enforces the admin level and renders the template
            // for the requested format rather than always json.
            scripts.add(new Script(m.group(3), Pattern.compile(URL_VAR.matcher(url).replaceAll("([^/]+)")), vars,
                    "webscript." + base.replace('/', '.'), base + ".json.ftl", !desc.contains("<authentication>none")));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(context.getBean("hostExecutor", ExecutorService.class));
        server.createContext("/alfresco/service/", this::handle);
        server.start();
    }

    private void seed(NodeService nodeService, File dir, NodeRef parent, String user) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        String parentName = (String) nodeService.getProperty(parent, ContentModel.PROP_NAME);
        for (File file : files) {
            String owner = "User Homes".equals(parentName) ? file.getName() : user;
            NodeRef nodeRef = nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, file.getName());
            if (nodeRef == null) {
                QName type = file.isFile() ? ContentModel.TYPE_CONTENT : "Sites".equals(parentName) ? SiteModel.TYPE_SITE : ContentModel.TYPE_FOLDER;
                NodeRef created = AuthenticationUtil.runAs(() -> nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(file.getName())), type,
                        new HashMap<>(Map.of(ContentModel.PROP_NAME, file.getName()))).getChildRef(), owner);
                if (file.isFile()) {
                    ContentWriter writer = new ContentWriter(nodeService.getNode(created));
                    writer.guessMimetype(file.getName());
                    writer.putContent(Files.newInputStream(file.toPath()));
                }
                System.out.println(created.getId() + " " + nodeService.getPath(created).toDisplayPath(nodeService, null) + "/" + file.getName());
                nodeRef = created;
            }
            if (file.isDirectory()) {
                seed(nodeService, file, nodeRef, owner);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = serve(exchange);
        } catch (WebScriptException e) {
            status = e.getStatus();
            body = error(status, e.getMessage());
        } catch (Exception e) {
            logger.error("Request failed: " + exchange.getRequestURI(), e);
            status = 500;
            body = error(status, String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.getBytes(UTF_8);
        // Every reply, errors included, goes out as JSON here; the real runtime sets the content
        // type from the response format.
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/alfresco/service".length());
        for (Script script : scripts) {
            Matcher m = script.url.matcher(path);
            if (script.method.equalsIgnoreCase(exchange.getRequestMethod()) && m.matches()) {
                Map<String, String> vars = new HashMap<>();
                for (int i = 0; i < script.vars.size(); i++) {
                    vars.put(script.vars.get(i), m.group(i + 1));
                }
                String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null && script.needsUser) {
                    throw new WebScriptException(401, "Authentication required");
                }
                AuthenticationUtil.setFullyAuthenticatedUser(user);
                Map<String, String> params = new HashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
                WebScriptRequest req = new WebScriptRequest(params, new Match(vars), new Content(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
                Map<String, Object> model = context.getBean(script.beanId, DeclarativeWebScript.class).execute(req);
                StringWriter out = new StringWriter();
                freemarker.getTemplate(script.template).process(model, out);
                return out.toString();
            }
        }
        throw new WebScriptException(404, "No web script for " + exchange.getRequestMethod() + " " + path);
    }

    /** The user named by HTTP Basic auth; the password is not checked. */
    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2)[0];
    }

    private static String error(int status, String message) {
        return new JSONObject(Map.of("status", status, "message", message)).toJSONString();
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner(Integer.getInteger("port", 8080), new File(System.getProperty("seed", "stubs/seed")));
        System.out.println("Serving http://127.0.0.1:" + runner.server.getAddress().getPort() + "/alfresco/service");
    }
}
