package com.gallelin.api.util;

public class StackTrace {
    private final static String BRIDGE_CLASS_NAME = "com.gallelin.boot.Bridge";
    private final static int MAX_DEPTH = 200;

    /**
     * get stacktrace String[]
     *
     * @param hasLineNumber if true, each entry is the full element text with line number,
     *                      else className.methodName
     * @return stacktrace
     */
    public static String[] getStackTraceString(boolean hasLineNumber) {
        return collectStackTrace(MAX_DEPTH, hasLineNumber);
    }

    /**
     * collect stacktrace below the Bridge frame
     *
     * @param maxDepth   max traceback depth
     * @param lineNumber if true, each entry is the full element text with line number,
     *                   else className.methodName
     * @return stacktrace, or null if no Bridge frame is found
     */
    private static String[] collectStackTrace(final int maxDepth, boolean lineNumber) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Starting past the end means no Bridge frame was found; the range check below then yields
        // null.
        int startDepth = stackTrace.length;
        // find depth of com.gallelin.boot.Bridge
        for (int depth = 0; depth < stackTrace.length; depth++) {
            StackTraceElement element = stackTrace[depth];
            String className = element.getClassName();
            // Prefix match, so nested classes such as Bridge$X also count as the Bridge frame.
            if (className.startsWith(BRIDGE_CLASS_NAME)) {
                startDepth = depth;
                break;
            }
        }
        // calculate stack trace elements range [startDepth, endDepth]
        int endDepth = Math.min(startDepth + maxDepth, stackTrace.length - 1);
        if (endDepth - startDepth < 0) {
            return null;
        }
        // shift one unit forward
        String[] stackTraceArray = new String[endDepth - startDepth];
        // The Bridge frame itself is skipped, so output index 0 is frame startDepth + 1.
        for (int i = startDepth + 1, index = i - startDepth - 1; i <= endDepth; i++, index++) {
            StackTraceElement element = stackTrace[i];
            String traceInfo = "";
            if (lineNumber) {
                traceInfo = element.toString();
            } else {
                String className = element.getClassName();
                String methodName = element.getMethodName();
                traceInfo = className + "." + methodName;
            }

            stackTraceArray[index] = traceInfo;
        }
        return stackTraceArray;
    }

    /**
     * get raw stack trace
     *
     * @return raw stacktrace[]
     */
    public static String[] getStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The last element, the outermost frame, is left out.
        String[] stackTraceArray = new String[stackTrace.length - 1];

        for (int i = 0; i < stackTrace.length - 1; i++) {
            StackTraceElement element = stackTrace[i];
            String className = element.getClassName();
            String methodName = element.getMethodName();
            String traceInfo = className + "." + methodName;
            stackTraceArray[i] = traceInfo;
        }

        // Null only when the stack held a single frame.
        if (stackTraceArray.length == 0) {
            return null;
        }

        return stackTraceArray;
    }
}
