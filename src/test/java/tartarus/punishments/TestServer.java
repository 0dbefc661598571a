package tartarus.punishments;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

import standin.StandInServer;

/**
 * Test helper: the stand-in server in a folder, with this plug-in loaded from the class path the
 * way the server loads a jar (plugin.yml, main class, onEnable).
 */
final class TestServer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final Path dir;
    private StandInServer server;
    private int seen;

    TestServer(Path dir) {
        this.dir = dir;
    }

    /** Writes config.yml as the plug-in ships it, followed by the given YAML. */
    TestServer config(String extraYaml) throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            return writeConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n" + extraYaml);
        }
    }

    TestServer writeConfig(String yaml) throws Exception {
        Path file = dir.resolve("plugins/Punishments/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
        return this;
    }

    TestServer start() throws Exception {
        server = StandInServer.start(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8),
                List.of(getClass().getClassLoader()));
        return this;
    }

    /** Runs the lines as typed at the server and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return output();
    }

    /** What was printed since the last call. */
    String output() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    String stop() {
        server.stop();
        return output();
    }

    StandInServer server() {
        return server;
    }

    static Punishments plugin() {
        return (Punishments) Bukkit.getPluginManager().getPlugin("Punishments");
    }

    static UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** The first column of the first row of a query on the plug-in's database, or null. */
    String query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Punishments/bans.db"));
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
