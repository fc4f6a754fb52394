package com.gallelin.core.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads a module jar's manifest.
 */
public class JarManifestInfo {

    /**
     * The main attributes as "name=value;" pairs sorted by name, so a jar rebuilt with other
     * attributes (another version) gives another string. A jar without a manifest gives "".
     */
    public static String getModuleInfo(File file) throws IOException {
        // Closed in finally, so the file is released on every path, including a missing manifest.
        JarFile jarFile = new JarFile(file);
        try {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return "";
            }
            // A TreeMap orders names by String order, so attribute order in the file doesn't
            // matter.
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                sorted.put(entry.getKey().toString(), String.valueOf(entry.getValue()));
            }
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                // E.g. Manifest-Version 1.0 and Module-Version 2 give
                // "Manifest-Version=1.0;Module-Version=2;".
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
            return builder.toString();
        } finally {
            jarFile.close();
        }
    }
}
