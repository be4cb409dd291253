// Stand-in for the platform's servers that the file service talks to (see FileServer and ConvertServer): an
// embedded Jetty on 127.0.0.1 only, on the port given to start (0 takes a free one), answering JSON
// {"success":..,"data":..,"message":..}.
package kd.bos.fileserver;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public abstract class StandInServer extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private transient Server server;

    public void start(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    protected static void reply(HttpServletResponse resp, int status, boolean success, Object value) throws IOException {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put(success ? "data" : "message", value);
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(result.toJSONString());
    }
}
