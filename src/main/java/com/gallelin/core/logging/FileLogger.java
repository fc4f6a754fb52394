/*
 * Buffers log lines in a file at a fixed path. Each write opens the file in append mode, readLines
 * returns every line and then empties the file, and close deletes it. Every write and every
 * readLines call first goes through resolveFile, which creates the file and its parent folders
 * when they are missing and empties the file once it reaches the size limit. Writes and readLines
 * share the object's lock.
 */
package com.gallelin.core.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileLogger extends AbstractLogger {

    // 50MB
    private static final int MAX_FILE_SIZE = 50 * 1024 * 1024;

    /**
     * Resolved again on each call, so the file and its folders need not exist at construction and
     * are created on demand.
     */
    private String filePath;

    public FileLogger(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void log(String line) throws Exception {
        writeLine(line);
    }

    @Override
    public void logLines(List<String> lines) throws Exception {
        writeLines(lines);
    }

    @Override
    public void close() {
        deleteFile();
    }

    /**
     * Opens in append mode and closes on every call, so no handle is held between writes. Writes
     * hold the same lock as readLines, so no line is written between its read and its reset.
     */
    private synchronized void writeLine(String line) throws Exception {
        PrintWriter out = null;

        try {
            File file = resolveFile();
            out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            out.println(line);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private synchronized void writeLines(List<String> lines) throws Exception {
        PrintWriter out = null;

        try {
            File file = resolveFile();
            out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            for (String line : lines) {
                out.println(line);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Both sides use the platform default charset, since FileWriter and InputStreamReader are
     * built without one.
     */
    public synchronized List<String> readLines() throws Exception {
        BufferedReader reader = null;
        List<String> lines = new ArrayList<String>();

        File file = resolveFile();

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Emptying the file after the read makes readLines a drain: each line comes back once, and
        // a second call with no write in between returns an empty list.
        resetFile(file);

        return lines;
    }

    private File resolveFile() throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            createFile(file);
        } else if (file.length() >= MAX_FILE_SIZE) {
            // At the 50MB limit the file is emptied rather than rotated, so lines not yet read are
            // discarded before the next write or read.
            resetFile(file);
        }
        return file;
    }

    private void createFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.createNewFile();
    }

    private void resetFile(File file) throws IOException {
        file.delete();
        file.createNewFile();
    }

    private void deleteFile() {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
