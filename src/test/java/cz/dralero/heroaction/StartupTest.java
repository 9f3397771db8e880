/*
 * Checks that enabling writes messages.yml and data.yml, and that enabling again keeps a
 * config.yml edited on disk rather than writing the shipped one over it.
 */
package cz.dralero.heroaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartupTest extends PluginTest {

    @Test
    void enablingWritesTheFilesAndKeepsAnEditedConfig() throws Exception {
        assertTrue(dataFile("messages.yml").isFile());
        assertTrue(dataFile("data.yml").isFile());
        Path config = dataFile("config.yml").toPath();
        Files.writeString(config, Files.readString(config).replace("show_time: 5", "show_time: 9"));

        restart();

        assertEquals(9, plugin.getConfig().getInt("Messages.show_time"));
    }
}
