package com.gallelin.core.util;

import com.gallelin.core.config.GlobalRaspConfig;
import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilRulesTest {

    @Test
    public void hashedSetMatchesPlainValuesOfItsDigests() {
        // The set holds MD5 digests and is queried with plain values; a digest passed in does not
        // match.
        HashedStringSet set = new HashedStringSet(Arrays.asList(Md5Utils.md5Hex("rm"), Md5Utils.md5Hex("curl")));
        assertTrue(set.contains("rm"));
        assertFalse(set.contains("wget"));
        assertFalse(set.contains(Md5Utils.md5Hex("rm")));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5Hex(""));
    }

    @Test
    public void guardedSetterRefusesReflectiveCalls() throws Exception {
        // A direct setter call passes; the same setter called through reflection throws
        // SecurityException, wrapped by invoke.
        GlobalRaspConfig config = GlobalRaspConfig.getInstance();
        config.setRedirectUrl(config.getRedirectUrl());
        try {
            GlobalRaspConfig.class.getMethod("setBlockStatusCode", int.class).invoke(config, 200);
            fail("a reflective call went through");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
        // The refused call left the status code at 302.
        assertEquals(302, config.getBlockStatusCode());
        // the guard is on setters only
        assertEquals(config.getRedirectUrl(), GlobalRaspConfig.class.getMethod("getRedirectUrl").invoke(config));
    }
}
