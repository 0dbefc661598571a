// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read and written with SnakeYAML; paths are dot-separated keys. */
public class FileConfiguration {
    private final Map<String, Object> root;

    private FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) {
            return new FileConfiguration(new LinkedHashMap<>());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            return new FileConfiguration(data instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(InputStream in) {
        return (Map<String, Object>) new Yaml().load(in);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(key);
        }
        return value;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> map)) {
            return null;
        }
        // The deep flag is ignored here, so only the section's own keys come back, whereas Bukkit,
        // given true, also lists every nested path beneath them, such as a.b under a section a.
        return deep -> {
            Set<String> keys = new LinkedHashSet<>();
            map.keySet().forEach(key -> keys.add(String.valueOf(key)));
            return keys;
        };
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map<?, ?>)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }
}
