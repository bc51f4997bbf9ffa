// Stand-in host: the platform server's front, on 127.0.0.1. POST /kapi/<route> calls the OpenAPI
// controllers, /form/open and /form/event drive host.FormView, /debug/message hands the script
// debugger's message to every WsMessagePusher. The sessionId header binds the request context.
package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.VsCodeNotice;
import kd.bos.mvc.SessionManager;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;
import org.apache.commons.io.IOUtils;

public class HostServer {
    private static final Object[] CONTROLLERS = {new ScriptService(), new PublishService(), new VsCodeNotice()};

    /** Arguments: [port (8080)] [seed file (stubs/host-data.json)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Store.load(new File(args.length > 1 ? args[1] : "stubs/host-data.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HostServer::handle);
        server.start();
        System.out.println("Host listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            answer = dispatch(exchange.getRequestURI().getPath(), body, exchange.getRequestHeaders().getFirst("sessionId"));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            status = 500;
            answer = CustomApiResult.fail("500", String.valueOf(cause.getMessage()));
        }
        byte[] bytes = SerializationUtils.toJsonString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves one request, as the platform's front does, and gives its answer. */
    @SuppressWarnings("unchecked")
    public static Object dispatch(String path, String body, String sessionId) throws Exception {
        bindSession(sessionId);
        if ("/debug/message".equals(path)) {
            for (WsMessagePusher pusher : ServiceLoader.load(WsMessagePusher.class)) {
                pusher.pushMessage(body);
            }
            return "ok";
        }
        Map<String, Object> json = body.trim().isEmpty() ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(body, Map.class);
        if (path.startsWith("/kapi/")) {
            return callApi(path.substring("/kapi/".length()), json);
        }
        FormView view;
        if ("/form/open".equals(path)) {
            view = FormView.open((String) json.get("formId"), (Map<String, Object>) json.get("customParams"), sessionId);
        } else if ("/form/event".equals(path)) {
            String pageId = (String) json.get("pageId");
            view = (FormView) Objects.requireNonNull(SessionManager.getCurrent().getView(pageId), "No open page: " + pageId);
            fire(view, (String) json.get("type"), (String) json.get("key"), json.get("value"));
        } else {
            throw new IllegalArgumentException("No route: " + path);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("pageId", view.getPageId());
        answer.put("cancelMessage", view.getCancelMessage());
        answer.put("actions", view.takeActions());
        return answer;
    }

    private static void bindSession(String sessionId) {
        RequestContext ctx = RequestContext.create(true);
        if (sessionId != null) {
            Map<String, String> session = Store.get().getSession(sessionId);
            ctx.setGlobalSessionId(sessionId);
            ctx.setUserId(session.get("userId"));
        }
        RequestContextThreadBinder.bind(ctx);
    }

    private static Object callApi(String route, Map<String, Object> json) throws Exception {
        for (Object controller : CONTROLLERS) {
            for (Method method : controller.getClass().getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null && mapping.value().equals(route)) {
                    Parameter[] parameters = method.getParameters();
                    Object[] args = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        args[i] = SerializationUtils.MAPPER.convertValue(json.get(parameters[i].getName()),
                                SerializationUtils.MAPPER.constructType(parameters[i].getParameterizedType()));
                    }
                    return method.invoke(controller, args);
                }
            }
        }
        throw new IllegalArgumentException("No API: " + route);
    }

    @SuppressWarnings("unchecked")
    private static void fire(FormView view, String type, String key, Object value) {
        switch (type) {
            case "click":
                view.click(key);
                break;
            case "search":
                view.search(key, (String) value);
                break;
            case "setValue":
                view.setValue(key, value);
                break;
            case "select":
                view.select(key, (List<String>) value);
                break;
            case "confirm":
                view.confirm(MessageBoxResult.valueOf((String) value));
                break;
            default:
                throw new IllegalArgumentException("No event type: " + type);
        }
    }
}
