/*
 * Wraps the startup key-value settings, copied in insertion order at construction, and derives
 * defaults and filesystem paths from them. Path getters build on each other: raspHome, then its
 * run dir, then a per-process subdirectory named by the OS process id from SystemInfo, then the
 * token file inside it. getProcessId is a different value: the configured processId or a random
 * default, not the OS id used in paths.
 */
package com.gallelin.core.config;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.util.SystemInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RaspAgentConfig {
    private static final String PROCESS_ID_KEY = "processId";
    /**
     * Computed once per class load and shared by every instance: the first 16 characters of a
     * random UUID, which are 8 hex digits, a hyphen, 4 hex digits, a hyphen and 2 hex digits.
     */
    private static String defaultProcessId = UUID.randomUUID().toString().substring(0, 16);
    private static final String CORE_VERSION_KEY = "coreVersion";
    private static String defaultCoreVersion = "1.0.0";
    private static final String KEY_NAME = "key";
    private static final String RASP_HOME_KEY = "raspHome";
    private static final String DAEMON_IP_KEY = "daemonIp";
    private static final String DAEMON_PORT_KEY = "daemonPort";
    private static final int DEFAULT_DAEMON_PORT = 9888;
    private static final String LOG_PATH_KEY = "logPath";
    private static final String LOGS_DIR_NAME = "logs";
    private static final String MODULE_DIR_NAME = "module";
    private static final String RUN_DIR_NAME = "run";
    private static final String TOKEN_FILE_NAME = ".rasp.token";
    public static final String WEBSITE_URL = "https://www.appshield.example";
    public static final String LOG_FILE_FORMAT = "rasp-agent%s.log";

    private final Map<String, String> configs = new LinkedHashMap<>();

    private RaspAgentConfig(Map<String, String> agentConfig) {
        // putAll copies the entries, so later changes to the caller's map do not reach this
        // instance; a null map throws NullPointerException.
        configs.putAll(agentConfig);
    }

    public static RaspAgentConfig toConfigure(Map<String, String> configs) {
        return new RaspAgentConfig(configs);
    }

    public String getKey() {
        // There is no built-in key: without one in the startup configuration, module classes are
        // not decrypted.
        return StringUtils.isNotBlank(configs.get(KEY_NAME)) ? configs.get(KEY_NAME) : null;
    }

    public String getRaspHome() {
        return configs.get(RASP_HOME_KEY);
    }

    public String getDaemonIp() {
        // A missing, empty or whitespace-only value falls back to the loopback address.
        return StringUtils.isNotBlank(configs.get(DAEMON_IP_KEY)) ? configs.get(DAEMON_IP_KEY) : "127.0.0.1";
    }

    public int getDaemonPort() {
        String daemonPort = configs.get(DAEMON_PORT_KEY);
        // Missing, empty or non-numeric values give 9888; a numeric string is returned as parsed,
        // with no port range check, so "70000" yields 70000.
        if (daemonPort == null) {
            return DEFAULT_DAEMON_PORT;
        }
        try {
            return Integer.parseInt(daemonPort);
        } catch (NumberFormatException e) {
            return DEFAULT_DAEMON_PORT;
        }
    }

    public String getLogPath() {
        String logPath = configs.get(LOG_PATH_KEY);
        // Only null or empty falls back, not whitespace; with raspHome also unset the result
        // starts with the text null, as string concatenation renders it.
        if (logPath == null || "".equals(logPath)) {
            return getRaspHome() + File.separator + LOGS_DIR_NAME;
        }
        return logPath;
    }

    public String getModuleDir() {
        return getRaspHome() + File.separator + MODULE_DIR_NAME;
    }

    public String getRunDir() {
        return getRaspHome() + File.separatorChar + RUN_DIR_NAME;
    }

    public String getProcessRunDir() {
        // With raspHome /opt/rasp and OS process id 1234 this gives /opt/rasp/run/1234 on Unix.
        return getRunDir() + File.separator + SystemInfo.getProcessId();
    }

    public String getTokenFilePath() {
        return getProcessRunDir() + File.separator + TOKEN_FILE_NAME;
    }

    public String getProcessId() {
        String processId = configs.get(PROCESS_ID_KEY);
        if (StringUtils.isBlank(processId)) {
            processId = defaultProcessId;
        }
        return processId;
    }


    public String getCoreVersion() {
        String coreVersion = configs.get(CORE_VERSION_KEY);
        if (StringUtils.isBlank(coreVersion)) {
            coreVersion = defaultCoreVersion;
        }
        return coreVersion;
    }

    public String getLogFilePath() {
        String logPath = getLogPath();
        // For OS process id 1234 the file name is rasp-agent1234.log under the log path.
        return logPath + File.separator + String.format(LOG_FILE_FORMAT, SystemInfo.getProcessId());
    }
}
