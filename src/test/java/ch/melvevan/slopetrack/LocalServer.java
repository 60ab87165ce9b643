package ch.melvevan.slopetrack;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The server stand-in on the port that the app's settings name, serving a fresh folder. */
public class LocalServer extends ExternalResource {
    public Path folder;
    private StubServer server;

    @Override
    protected void before() throws IOException {
        folder = Files.createTempDirectory("stub-server");
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public void start() throws IOException {
        server = new StubServer(8765, folder);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public void put(String name, byte[] content) throws IOException {
        Files.createDirectories(folder.resolve(name).getParent());
        Files.write(folder.resolve(name), content);
    }

    /** The POSTs that reached the server, waiting up to 5 s for at least the given number. */
    public List<String> posts(int atLeast) throws Exception {
        Path log = folder.resolve("posts.log");
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            lines = Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>();
            if (lines.size() >= atLeast) {
                break;
            }
            AppRun.idle();
        }
        return lines;
    }
}
