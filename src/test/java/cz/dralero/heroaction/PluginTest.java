/*
 * Enables the plug-in in the stand-in server as a server does it: plugin.yml and the main class
 * from the class path, the data folder in a temporary folder, then onEnable. No test reaches the
 * network: the update address answers updateAnswer, or cannot be reached while that is null.
 */
package cz.dralero.heroaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

abstract class PluginTest {

    static String updateAnswer;
    static int updateRequests;

    static {
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        updateRequests++;
                        if (updateAnswer == null) {
                            throw new IOException("unreachable");
                        }
                        return new ByteArrayInputStream(updateAnswer.getBytes());
                    }
                };
            }
        });
    }

    @TempDir
    File folder;
    StandInServer server;
    Main plugin;

    @BeforeEach
    void enable() throws Exception {
        updateAnswer = null;
        server = new StandInServer(folder);
        plugin = (Main) server.load(getClass().getClassLoader());
        server.enable(plugin);
    }

    /**
     * Disables the plug-in, and enables it again in a new server on the same folder.
     */
    void restart() throws Exception {
        server.disable(plugin);
        enable();
    }

    /**
     * Changes a value of config.yml as the plug-in holds it, as an edited file would after a reload.
     */
    void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    File dataFile(String name) {
        return new File(folder, "plugins/HeroAction/" + name);
    }
}
