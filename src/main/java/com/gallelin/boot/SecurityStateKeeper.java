package com.gallelin.boot;

/**
 * Process-wide check and block switches. Lives on the bootstrap path, so it uses the JDK only.
 */
public class SecurityStateKeeper {

    /**
     * Both switches default to false, so checking and blocking are on until switched off. volatile
     * makes a change seen on the next read in every thread.
     */
    private static volatile boolean checkDisable = false;

    private static volatile boolean blockDisable = false;

    public static boolean isCheckDisable() {
        return checkDisable;
    }

    public static void setCheckDisable(boolean checkDisable) {
        SecurityStateKeeper.checkDisable = checkDisable;
    }

    public static boolean isBlockDisable() {
        return blockDisable;
    }

    public static void setBlockDisable(boolean blockDisable) {
        SecurityStateKeeper.blockDisable = blockDisable;
    }
}
