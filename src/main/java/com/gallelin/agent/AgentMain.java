package com.gallelin.agent;

import com.gallelin.core.client.CoreClient;
import com.gallelin.core.client.CoreClientImpl;
import com.gallelin.core.config.RaspAgentConfig;

import java.lang.instrument.Instrumentation;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent's entry, named by the jar's manifest: -javaagent:security-agent.jar=key=value,key=value
 */
public class AgentMain {

    /**
     * Set only once init has succeeded, and cleared by uninstall.
     */
    private static CoreClient coreClient;

    /**
     * Runs when the JVM starts with -javaagent.
     */
    public static void premain(String args, Instrumentation inst) {
        start(args, inst);
    }

    /**
     * Runs when the agent is attached to a JVM that is already running; it shares start with
     * premain.
     */
    public static void agentmain(String args, Instrumentation inst) {
        start(args, inst);
    }

    /**
     * A failure is printed with its reason, and the application goes on without the agent.
     */
    private static synchronized void start(String args, Instrumentation inst) {
        CoreClientImpl client = new CoreClientImpl();
        try {
            client.init(RaspAgentConfig.toConfigure(parseArgs(args)), inst);
            // Assigned only after init returns, so uninstall never sees a half-started client; the
            // catch closes that one instead.
            coreClient = client;
        } catch (Throwable t) {
            System.err.println("security agent not started: " + t);
            try {
                // close undoes whatever init got through before it failed.
                client.close();
            } catch (Throwable ignore) {
                // nothing more to undo
            }
        }
    }

    /**
     * Called by AgentUninstallCommand through reflection.
     */
    public static synchronized void uninstall() throws Exception {
        if (coreClient != null) {
            coreClient.close();
            // Resetting to null makes a second uninstall do nothing.
            coreClient = null;
        }
    }

    /**
     * "raspHome=/opt/rasp,daemonPort=9888" gives {raspHome=/opt/rasp, daemonPort=9888}; entries
     * without '=' are passed over.
     */
    static Map<String, String> parseArgs(String args) {
        Map<String, String> configs = new LinkedHashMap<String, String>();
        if (args == null) {
            return configs;
        }
        for (String entry : args.split(",")) {
            int index = entry.indexOf('=');
            // index > 0 also drops entries with an empty key, such as "=x". Any later '=' stays in
            // the value, so "a=b=c" gives a -> "b=c", and a repeated key keeps its last value.
            if (index > 0) {
                configs.put(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
            }
        }
        return configs;
    }
}
