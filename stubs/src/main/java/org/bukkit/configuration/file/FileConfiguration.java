/*
 * Stand-in for the Bukkit API's FileConfiguration: nested settings read and written by dotted
 * paths ("Messages.list" is the key list in the section Messages).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

    protected final Map<String, Object> root = new LinkedHashMap<>();

    public abstract void save(File file) throws IOException;

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * A number or a boolean is given as its text; null for a missing key or a section.
     */
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map ? null : String.valueOf(value);
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    /**
     * A new ArrayList each call, empty for a missing key or a value that is not a list.
     */
    public List<String> getStringList(String path) {
        ArrayList<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    /**
     * Sections on the path are made as needed; null removes the key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
