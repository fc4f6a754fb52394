package com.example.app;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * An example application on embedded Tomcat, on 127.0.0.1 only (-Dport=8080 by default):
 * GET /run?cmd=... runs the command and answers its output.
 */
public class App {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat needs a base directory for its work files, so each run gets a fresh temporary
        // one.
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        tomcat.setPort(Integer.getInteger("port", 8080));
        // Binding to the loopback address keeps the port unreachable from other hosts.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Tomcat's standard engine name, under which the agent queries the MBeans
        tomcat.getEngine().setName("Catalina");
        // An empty path makes this the root context, and a null docBase means no static files are
        // served.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "run", new RunServlet());
        context.addServletMappingDecoded("/run", "run");
        tomcat.start();
        // Blocks the main thread until the server is shut down.
        tomcat.getServer().await();
    }

    public static class RunServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String command = request.getParameter("cmd");
            if (command == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "cmd is missing");
                return;
            }
            // Merging stderr into stdout lets one stream, copied below, carry both.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            response.setContentType("text/plain;charset=UTF-8");
            try (InputStream in = process.getInputStream()) {
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
