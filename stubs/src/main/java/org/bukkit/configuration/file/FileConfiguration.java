// Stand-in for the Paper/Bukkit API: a YAML file (read with SnakeYAML) over the defaults of the jar's copy.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends MemorySection {

    public FileConfiguration(File file, InputStream defaults) throws IOException {
        super(read(file), defaults == null ? null : new MemorySection(new Yaml().load(defaults), null) {
        });
    }

    private static Map<?, ?> read(File file) throws IOException {
        if (!file.exists()) {
            // A missing file goes unlogged here, unlike Bukkit.
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        }
    }
}
