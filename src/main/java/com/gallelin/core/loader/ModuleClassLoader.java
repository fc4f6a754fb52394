package com.gallelin.core.loader;

import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.util.JarManifestInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * 内部模块类加载器
 */
public class ModuleClassLoader extends DecryptingClassLoader {

    private final File file;

    private final String metaInfo;

    public ModuleClassLoader(File file, String decryptKey) throws IOException {
        // API classes resolve through this class's own loader, so module and host share one Class
        // identity for com.gallelin.api types.
        super(new URL[]{
                        new URL("file:" + file.getPath())
                },
                decryptKey,
                // 以com.gallelin.api.开头的类交给当前类的类加载器加载
                new ClassFilter(ModuleClassLoader.class.getClassLoader(), "^com\\.gallelin\\.api\\..*")
        );
        // Manifest info is read once here; getMetaInfo returns this cached string.
        this.metaInfo = JarManifestInfo.getModuleInfo(file);
        this.file = file;
    }

    /**
     * 安静的关闭类加载器
     */
    public void closeQuietly() {
        // Close errors are logged, not thrown.
        try {
            close();
        } catch (Throwable t) {
            RaspLogger.error("close module classLoader error.", t);
        }
    }

    @Override
    public String toString() {
        return file.getName();
    }

    /**
     * 获取模块JAR
     *
     * @return 模块JAR
     */
    public File getFile() {
        return file;
    }

    /**
     * 获取模块信息<br/>
     *
     * @return 模块信息
     */
    public String getMetaInfo() {
        return metaInfo;
    }

}
