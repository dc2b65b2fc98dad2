/*
 * Reads the system partition's build.prop into a Properties table once per load() call and answers
 * lookups from that in-memory copy, so later changes to the file are not seen.
 */
package com.solvalix.support;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class BuildProp {

    private final Properties properties;

    private BuildProp() throws IOException {
        InputStream stream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        properties = new Properties();
        properties.load(stream);
        stream.close();
    }

    public static BuildProp load() throws IOException {
        return new BuildProp();
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public String get(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

}
