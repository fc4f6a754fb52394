/*
 * Per-module record created by ModuleManager. It holds the module instance, its id, the class
 * loader of its jar, the class matchers added through its watcher, and the enabled and ready flags
 * that ModuleManager sets. File and meta info are read from the loader rather than stored here.
 */
package com.gallelin.core.module;

import com.gallelin.api.Module;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.core.loader.ModuleClassLoader;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ModuleHolder {
    private final Module module;
    private final String id;
    private final ModuleClassLoader loader;
    /**
     * Copy-on-write, so the enable and disable loops iterate a snapshot while a watcher adds
     * matchers.
     */
    private final Set<ClassMatcher> matchers = new CopyOnWriteArraySet<ClassMatcher>();

    private boolean enabled;
    private boolean ready;

    public ModuleHolder(String id, ModuleClassLoader loader, Module module) {
        this.id = id;
        this.loader = loader;
        this.module = module;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public File getFile() {
        return loader.getFile();
    }

    public ModuleClassLoader getLoader() {
        return loader;
    }

    public String getId() {
        return id;
    }

    public String getMetaInfo() { return loader.getMetaInfo(); }

    public Module getModule() {
        return module;
    }

    public Set<ClassMatcher> getMatchers() {
        return matchers;
    }

    @Override
    public String toString() {
        // For example, id Foo gives module[id=Foo;class=class pkg.Foo;], since %s renders the
        // Class through its toString.
        return String.format("module[id=%s;class=%s;]", id, module.getClass());
    }
}
