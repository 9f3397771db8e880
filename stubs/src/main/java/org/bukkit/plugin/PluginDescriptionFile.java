/*
 * Stand-in for the Bukkit API's PluginDescriptionFile: a plug-in's plugin.yml, read with SnakeYAML.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) {
        this.map = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    /**
     * The commands section, by command name; empty when there is none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }
}
