/*
 * Loads, enables, disables and unloads agent modules found as jars in a configured folder. Each
 * jar gets its own ModuleClassLoader, and ServiceLoader finds the Module implementations in it.
 * Each implementation is wrapped in a ModuleHolder, given injected fields, enabled, and published
 * in a map keyed by its simple class name before its init runs. Enabling and disabling register or
 * unregister each method matcher's listener with HookManager by invoke id, while the matchers
 * themselves arrive later through the injected MatcherClassWatcher. A loader is closed once no
 * published holder uses it.
 */
package com.gallelin.core.module;

import com.gallelin.api.Module;
import com.gallelin.api.RaspConfig;
import com.gallelin.api.annotation.RaspResource;
import com.gallelin.api.annotation.RaspValue;
import com.gallelin.api.log.RaspLog;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.ClassWatcher;
import com.gallelin.api.matcher.MethodMatcher;
import com.gallelin.api.request.Context;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.hook.HookManager;
import com.gallelin.core.loader.ModuleClassLoader;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.util.HashedStringSet;
import com.gallelin.core.util.JarManifestInfo;
import com.gallelin.core.util.ReflectionUtils;
import com.gallelin.core.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {

    /**
     * from config
     */
    private RaspAgentConfig config;
    private Instrumentation instrumentation;
    /**
     * One Context per thread, created on first get. The same ThreadLocal is injected into modules'
     * ThreadLocal fields and removed from every live thread by unloadAll.
     */
    public static ThreadLocal<Context> contextHolder = new ThreadLocal<Context>() {
        protected Context createContext() {
            return new Context();
        }

        @Override
        protected Context initialValue() {
            return this.createContext();
        }
    };

    /**
     * from config
     */
    private File moduleDir;

    /**
     * Keyed by the module's simple class name; concurrent so getModules and getModule can read it
     * without the manager's lock.
     */
    private Map<String, ModuleHolder> modules;

    public ModuleManager(RaspAgentConfig config, Instrumentation inst) {
        this.modules = new ConcurrentHashMap<String, ModuleHolder>();
        this.config = config;
        this.instrumentation = inst;
        // The folder is fixed here; later changes to the config's module dir are not picked up.
        this.moduleDir = new File(config.getModuleDir());
    }

    /**
     * Only ready holders are unloaded, so a second call on the same holder returns at once.
     * Removal from the map comes before releaseLoaderIfUnused, because that method closes the
     * loader only when no published holder still uses it; in the other order this holder would
     * keep its own loader open.
     */
    public synchronized void unloadModule(ModuleHolder moduleHolder) {
        // check module status
        if (!moduleHolder.isReady()) {
            return;
        }

        // 禁用 module
        disableModule(moduleHolder);

        // 释放资源
        try {
            // A failing destroy is logged and unloading goes on, so the holder is still removed.
            moduleHolder.getModule().destroy();
        } catch (Throwable e) {
            RaspLogger.warn("unload module error", e);
        }

        modules.remove(moduleHolder.getId());

        // 设置状态
        moduleHolder.setReady(false);

        // 尝试释放 ModuleClassLoader
        releaseLoaderIfUnused(moduleHolder.getLoader());
    }

    /**
     * Idempotent through the enabled flag. For a new holder the matcher set is still empty, so the
     * first call only sets the flag. Matchers added later through MatcherClassWatcher get their
     * listeners registered there while the flag is on.
     */
    public synchronized void enableModule(ModuleHolder moduleHolder) throws Exception {
        if (moduleHolder.isEnabled()) {
            return;
        }

        for (ClassMatcher classMatcher : moduleHolder.getMatchers()) {
            for (Map.Entry<String, MethodMatcher> entry : classMatcher.getMethodMatcherMap().entrySet()) {
                MethodMatcher methodMatcher = entry.getValue();
                HookManager.getInstance().register(methodMatcher.getInvokeId(), methodMatcher.getRaspHookListener());
            }
        }

        // 设置状态
        moduleHolder.setEnabled(true);
    }

    /**
     * 销毁所有模块
     */
    public void unloadAll() {
        if (modules.size() > 0) {
            RaspLogger.debug("force unloading all loaded modules");
        }

        // Each unload is wrapped so one failure does not stop the rest; unloadModule removes
        // entries during iteration, which the concurrent map's iterators allow.
        for (ModuleHolder moduleHolder : modules.values()) {
            try {
                unloadModule(moduleHolder);
            } catch (Exception e) {
                RaspLogger.warn("unload module error" + moduleHolder.getId(), e);
            }
        }

        // clear threadLocals context
        for (Thread thread : ThreadUtils.getAllThreads()) {
            // Drops contextHolder's value on each thread, so the Context objects no longer stay
            // reachable from threads.
            clearThreadLocal(thread);
        }
    }

    /**
     * Matchers stay in the holder after their listeners are unregistered, so a later enableModule
     * can register the same invoke ids again.
     */
    public synchronized void disableModule(ModuleHolder moduleHolder) {
        if (!moduleHolder.isEnabled()) {
            return;
        }

        for (ClassMatcher classMatcher : moduleHolder.getMatchers()) {
            for (Map.Entry<String, MethodMatcher> entry : classMatcher.getMethodMatcherMap().entrySet()) {
                MethodMatcher methodMatcher = entry.getValue();
                HookManager.getInstance().unregister(methodMatcher.getInvokeId());
            }
        }
        moduleHolder.setEnabled(false);
    }

    /**
     * 刷新所有的模块
     *
     * @param hot true 时只针对发生变化的jar做处理
     */
    public synchronized void flush(boolean hot) {
        if (hot) {
            softFlush();
        } else {
            forceFlush();
        }
    }

    /**
     * Unlike forceFlush, this also clears the per-thread Context. When the folder is missing or
     * unreadable it returns with no module loaded.
     */
    public synchronized void reloadModules() {
        unloadAll();

        if (!(moduleDir.exists() && moduleDir.canRead())) {
            RaspLogger.warn("module dir not exists or no permission: " + moduleDir);
            return;
        }

        // A failing jar is logged and the remaining jars are still loaded.
        for (File jarFile : listJarFiles()) {
            try {
                loadJar(jarFile, config.getKey());
            } catch (Throwable e) {
                RaspLogger.warn("load jar file: " + jarFile, e);
            }
        }
    }

    public Collection<ModuleHolder> getModules() {
        // A live view of the map, not a copy, so it reflects later loads and unloads.
        return modules.values();
    }

    public ModuleHolder getModule(String id) {
        return modules.get(id);
    }

    /**
     * Several holders can share one loader when a jar declares more than one Module. The loader is
     * therefore closed only when no published holder points to it, compared by identity.
     */
    private void releaseLoaderIfUnused(ModuleClassLoader loader) {
        for (ModuleHolder holder : modules.values()) {
            if (loader == holder.getLoader()) {
                return;
            }
        }
        loader.closeQuietly();
    }

    /**
     * Compares the info text of each jar in the folder with that of the loaded modules' loaders.
     * Equal text means the jar is skipped; a loaded text found in no current jar means its modules
     * are unloaded; jars with unmatched text are loaded. Unloads run before loads, so a replaced
     * jar's old module is gone before the new one registers under the same id. Any error ends the
     * pass and is only logged.
     */
    private void softFlush() {
        RaspLogger.debug("start soft flushing all modules: " + modules.keySet());

        try {
            ArrayList<ModuleHolder> needRemove = new ArrayList<ModuleHolder>();
            Set<String> currentMetaInfos = new HashSet<String>();
            ArrayList<File> needAdds = new ArrayList<File>();

            File[] jars = listJarFiles();
            List<String> sameJars = new ArrayList<String>();
            for (File jarFile : jars) {
                String jarName = jarFile.getName();

                String jarInfo = JarManifestInfo.getModuleInfo(jarFile);
                currentMetaInfos.add(jarInfo);

                if (hasModuleWithMeta(jarInfo)) {
                    sameJars.add(jarName);
                } else {
                    needAdds.add(jarFile);
                }
            }

            RaspLogger.debug("jar is not changed, ignored module list: " + sameJars);
            RaspLogger.debug("jar is new, will load: " + needAdds);

            // 找到需要删除的 Module
            for (ModuleHolder iModuleHolder : modules.values()) {
                if (!currentMetaInfos.contains(iModuleHolder.getLoader().getMetaInfo())) {
                    RaspLogger.debug(
                            "jar is delete, module will remove: " + iModuleHolder.getId() + ", module: " +
                                    iModuleHolder.getFile().getName());
                    needRemove.add(iModuleHolder);
                }
            }

            // 删除 Module
            for (ModuleHolder holder : needRemove) {
                unloadModule(holder);
            }

            // 添加新的 Module
            for (File jarFile : needAdds) {
                try {
                    loadJar(jarFile, config.getKey());
                } catch (Throwable e) {
                    RaspLogger.warn("loading module jar error: " + jarFile, e);
                }
            }
        } catch (Throwable e) {
            RaspLogger.warn("soft flushing modules error.", e);
        }
    }

    /**
     * Unloads every published module, then loads every jar again from scratch, even unchanged
     * ones.
     */
    private void forceFlush() {
        RaspLogger.debug("force flushing modules: " + modules.keySet());

        // 禁用并顺带卸载所有模块
        Collection<ModuleHolder> preInstModules = new ArrayList<ModuleHolder>(modules.values());
        Set<String> names = new LinkedHashSet<String>();
        for (ModuleHolder m : preInstModules) {
            names.add(m.getId());
        }
        RaspLogger.debug("force flush modules. will be unloading modules: " + names);

        // 卸载原有所有的 hook 点
        for (ModuleHolder m : preInstModules) {
            // Iterates the snapshot taken above, since unloadModule removes entries from the map
            // while the loop runs.
            unloadModule(m);
        }

        // 遍历并加载 jar
        // Existing modules are already unloaded at this point, so an unreadable directory leaves
        // none loaded.
        if (!(moduleDir.exists() && moduleDir.canRead())) {
            RaspLogger.warn("module dir can not access, will be ignored: " + moduleDir);
            return;
        }

        RaspLogger.debug("force flush modules, module dir: " + moduleDir);
        for (File jarFile : listJarFiles()) {
            try {
                loadJar(jarFile, config.getKey());
            } catch (Throwable e) {
                RaspLogger.warn("loading module jar error: " + jarFile, e);
            }
        }
    }

    /**
     * 判断是否已有相同 METAINFO 的模块
     *
     * @param metaInfo jar 的元信息
     * @return 存在时返回 true
     */
    private boolean hasModuleWithMeta(String metaInfo) {
        // Linear scan over the published holders; holders from one jar share a loader and so the
        // same text.
        for (ModuleHolder moduleHolder : modules.values()) {
            String moduleMetaInfo = moduleHolder.getLoader().getMetaInfo();
            if (moduleMetaInfo.equals(metaInfo)) {
                return true;
            }
        }
        return false;
    }

    private void clearThreadLocal(Thread thread) {
        // thread.threadLocals
        Object threadLocals = ReflectionUtils.getFieldValue(Thread.class, "threadLocals", thread);
        if (null != threadLocals) {
            Method removeMethod = ReflectionUtils.findMethod(threadLocals.getClass(), "remove", ThreadLocal.class);
            try {
                ReflectionUtils.invokeMethod(removeMethod, threadLocals, contextHolder);
            } catch (Exception e) {
                RaspLogger.warn("remove context threadLocals err.", e);
            }
        }
    }

    /**
     * 将Jar文件加载为模块
     *
     * @param jarFile 模块jar包
     * @param decryptKey 配置中的 key
     */
    private void loadJar(File jarFile, String decryptKey) throws IOException {
        boolean hasModuleLoaded = false;
        ModuleClassLoader moduleClassLoader = null;
        try {
            // 创建ClassLoader
            moduleClassLoader = new ModuleClassLoader(jarFile, decryptKey);

            // 记录当前的ContextClassLoader
            ClassLoader originClassLoader = Thread.currentThread().getContextClassLoader();

            // 将当前线程的加载器设置为Module ClassLoader
            Thread.currentThread().setContextClassLoader(moduleClassLoader);

            // ServiceLoader is given the loader explicitly. Setting it as the context loader as
            // well lets module constructors and init code that consult the context loader resolve
            // through this jar. The finally restores the previous loader even when loading throws.
            try {
                // 开始加载模块
                hasModuleLoaded = loadModulesFrom(moduleClassLoader);
            } finally {
                Thread.currentThread().setContextClassLoader(originClassLoader);
            }
        } finally {
            // The loader is closed here only when no module from this jar was published; once one
            // is, it stays open until releaseLoaderIfUnused closes it.
            if (!hasModuleLoaded && null != moduleClassLoader) {
                RaspLogger.warn(jarFile.getName() + " not found any module, will be close.");
                // 释放资源
                moduleClassLoader.closeQuietly();
            }
        }
    }

    private boolean loadModulesFrom(ModuleClassLoader loader) {
        Set<String> names = new LinkedHashSet<String>();
        // The iterator lists and instantiates implementations lazily, so a class that cannot be
        // created throws from next() and is skipped.
        Iterator<Module> svcIts = ServiceLoader.load(Module.class, loader).iterator();
        while (svcIts.hasNext()) {
            Module module;
            try {
                module = svcIts.next();
            } catch (Throwable t) {
                RaspLogger.warn(
                        "loading module instance failed: instance occur error, will be ignored: " + loader.getFile(), t);
                continue;
            }

            // The simple class name is the module id, so modules with equal simple names in
            // different packages or jars collide.
            String name = module.getClass().getSimpleName();
            try {
                // A duplicate id returns false without throwing; it is not counted, so it keeps no
                // loader alive.
                if (registerModule(name, module, loader)) {
                    names.add(name);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                RaspLogger.warn("loading module instance failed, module will be ignored.", t);
            }
        }
        // True when at least one module from this loader was published.
        return !names.isEmpty();
    }

    /**
     * Order: inject, mark ready, enable hooks, publish, then init, so init already sees its
     * injected fields and its listeners registered. If init throws, all of that is undone.
     *
     * @return false where a module with this id is registered already
     */
    private synchronized boolean registerModule(String name, Module module, ModuleClassLoader loader) throws Throwable {
        // Synchronized, so this check and the later put cannot interleave with another
        // registration of the same id.
        if (modules.containsKey(name)) {
            return false;
        }

        // An injection error propagates before the holder is ready, enabled or published.
        ModuleHolder moduleHolder = new ModuleHolder(name, loader, module);

        // 注入资源
        injectResources(moduleHolder);

        // 设置状态
        moduleHolder.setReady(true);

        // 默认为激活状态
        enableModule(moduleHolder);

        // 添加环境中
        modules.put(name, moduleHolder);

        // 最后执行模块初始化
        try {
            module.init();
        } catch (Throwable t) {
            // A module whose init fails is taken out again: its hooks off, no longer published.
            disableModule(moduleHolder);
            modules.remove(name);
            moduleHolder.setReady(false);
            throw t;
        }
        return true;
    }

    private void injectResources(ModuleHolder moduleHolder) throws Exception {
        // Any failure, including a bad @RaspValue, is rethrown wrapped in RuntimeException, which
        // makes registerModule fail for this module.
        try {
            Module module = moduleHolder.getModule();

            // @RaspResource
            Set<Field> resourceFields = ReflectionUtils.getFieldsWithAnnotation(module.getClass(), RaspResource.class);
            // @RaspResource fields are filled by declared type, and the first match in this order
            // wins. A field none of these types accepts, such as one typed Object, is left unset
            // with a warning. Each ClassWatcher field gets its own watcher bound to this holder,
            // and a String field receives the loader's meta info.
            for (Field field : resourceFields) {
                final Class<?> fieldType = field.getType();
                if (ClassWatcher.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module,
                            new MatcherClassWatcher(instrumentation, moduleHolder));
                } else if (Instrumentation.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, instrumentation);
                } else if (ThreadLocal.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, contextHolder);
                } else if (RaspLog.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, RaspLogger.getLogger());
                } else if (RaspConfig.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, GlobalRaspConfig.getInstance());
                } else if (String.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, moduleHolder.getMetaInfo());
                } else {
                    RaspLogger.warn("module auto inject @RaspResource ignored: field not found. module id: " + moduleHolder.getId());
                }
            }

            Set<Field> valueFields = ReflectionUtils.getFieldsWithAnnotation(module.getClass(), RaspValue.class);
            for (Field field : valueFields) {
                RaspValue raspValue = field.getAnnotation(RaspValue.class);
                // Scalar types use only value[0], so an empty value array throws and the module
                // fails to register; parse errors, such as non-numeric text for an int field, do
                // the same. Each check accepts both the boxed and the primitive type.
                final String[] value = raspValue.value();
                final boolean isHashed = raspValue.hash();
                final Class<?> fieldType = field.getType();

                if (String.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, value[0]);
                } else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, Integer.parseInt(value[0]));
                } else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, Boolean.parseBoolean(value[0]));
                } else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, Long.parseLong(value[0]));
                } else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, Double.parseDouble(value[0]));
                } else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, Float.parseFloat(value[0]));
                } else if (List.class.isAssignableFrom(fieldType)) {
                    // List fields get a fixed-size list over the values. Set fields get a
                    // HashedStringSet when hash is true and a HashSet otherwise; either way
                    // duplicates collapse.
                    ReflectionUtils.setFieldValue(field, module, Arrays.asList(value));
                } else if (Set.class.isAssignableFrom(fieldType)) {
                    Set<String> set = isHashed ? new HashedStringSet(Arrays.asList(value)) : new HashSet<String>(Arrays.asList(value));
                    ReflectionUtils.setFieldValue(field, module, set);
                } else if (String[].class.isAssignableFrom(fieldType)) {
                    ReflectionUtils.setFieldValue(field, module, value);
                } else {
                    RaspLogger.warn("Unsupported field type for @RaspValue: " + fieldType.getName());
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 列出所有Jar文件，同名模块只保留版本号最大的一个
    private File[] listJarFiles() {
        // Example: foo-1.2.jar and foo-1.10.jar share the base name foo. Their versions differ at
        // the second part, 2 against 10, so foo-1.10.jar is kept. On equal versions the file met
        // first stays, and listFiles gives no fixed order.
        Map<String, File> result = new HashMap<String, File>();

        // 扫描文件夹，获取 jar 包
        if (!(moduleDir.isDirectory())) {
            return new File[0];
        }
        File[] files = moduleDir.listFiles();
        if (null == files || files.length == 0) {
            return new File[0];
        }

        // 有多个相同module时，保留版本号大的模块
        for (File jarFile : files) {
            String jarFileName = jarFile.getName();
            if (!jarFileName.endsWith(".jar")) {
                RaspLogger.warn("file " + jarFileName + " is not jar, will ignore.");
                continue;
            }
            String moduleName = jarBaseName(jarFileName);
            File curJarFile = result.get(moduleName);
            if (null == curJarFile) {
                result.put(moduleName, jarFile);
            } else {
                String v1 = jarVersionText(jarFileName);
                String v2 = jarVersionText(curJarFile.getName());
                if (compareVersion(v1, v2) > 0) {
                    result.put(moduleName, jarFile);
                }
            }
        }
        // The result follows the HashMap's order, not the file names, so jars load in no set
        // order.
        return result.values().toArray(new File[0]);
    }

    /**
     * Base name is the text before the last dash, so "foo-1.2.jar" gives "foo"; a name with no
     * dash is its own base name.
     */
    private String jarBaseName(String jarFileName) {
        return jarFileName.lastIndexOf("-") < 0 ? jarFileName : jarFileName.substring(0, jarFileName.lastIndexOf("-"));
    }

    private String jarVersionText(String jarFileName) {
        // Takes the text after the last dash and removes every ".jar", so foo-1.2.jar gives 1.2;
        // with no dash the whole name is used, and foo.jar gives foo.
        return jarFileName.substring(jarFileName.lastIndexOf("-") + 1)
                .replaceAll("\\.jar", "");
    }

    /**
     * Compares dot-separated versions part by part as numbers, so "1.2" is above "1.1.5" and
     * "1.10" above "1.9". A missing part counts as 0, and what is not a digit in a part is passed
     * over.
     */
    private int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Prefixing "0" lets an empty or digit-free part parse as zero, and BigInteger takes
            // digit runs of any length without overflow.
            int result = new BigInteger("0" + versionPart(parts1, i)).compareTo(new BigInteger("0" + versionPart(parts2, i)));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private String versionPart(String[] parts, int index) {
        // Strips every non-digit, so "2beta" gives "2" and "rc" gives an empty string.
        return index < parts.length ? parts[index].replaceAll("\\D", "") : "";
    }
}
