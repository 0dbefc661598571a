/*
 * Stores the plugin's punishment state in one SQLite file inside the plugin data folder. That
 * state covers active bans, mutes and prison terms, IP bans, each player's last seen address, a
 * punishment history and staff notes. The constructor creates the schema, copies rows from a
 * legacy bans table and adds history columns that older files lack. After that, every query goes
 * through one shared Connection that ensureConnection reopens when it is closed, and the instance
 * monitor serialises all use of it. Applying, clearing and release-flagging punishments run as
 * CompletableFuture tasks that update or evict the in-memory PunishmentCache once the SQL
 * succeeds, while lookups try that cache before the tables. An end time of Long.MAX_VALUE marks a
 * permanent entry; expired entries are removed when a check or cleanup finds them, except prison
 * terms, which are only flagged for release.
 */
package tartarus.punishments.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import tartarus.punishments.model.PunishmentType;

public class DatabaseManager {

    /**
     * The owning plugin supplies the data folder for the database file and the logger every
     * failure is reported to; the constructor uses it first, so it cannot be null.
     */
    private final JavaPlugin plugin;
    /**
     * Fixed in the constructor; ensureConnection reconnects to this URL whenever the connection is
     * missing or closed.
     */
    private final String databaseUrl;
    /**
     * The single shared connection, created lazily and replaced once closed; it is read and
     * written only while this object's monitor is held, either in a synchronized method or in the
     * synchronized(this) blocks of the async writers.
     */
    private Connection connection;
    /**
     * In-memory copy of punishment and IP ban records that lookups check before SQL, so any write
     * that changes a stored row must also update or evict the matching entry here, or checks keep
     * answering with the old state.
     */
    private final PunishmentCache punishmentCache = new PunishmentCache();

    // SQL Statements for Schema Creation (Justice Engine v2)
    private static final String CREATE_ACTIVE_PUNISHMENTS = """
            CREATE TABLE IF NOT EXISTS active_punishments (
                player_uuid TEXT NOT NULL,
                player_name TEXT NOT NULL,
                reason TEXT NOT NULL,
                operator TEXT NOT NULL,
                start_time BIGINT NOT NULL,
                end_time BIGINT NOT NULL,
                punishment_type TEXT NOT NULL,
                inventory_cleared BOOLEAN DEFAULT 0,
                banned_ip TEXT,
                return_world TEXT,
                return_x DOUBLE,
                return_y DOUBLE,
                return_z DOUBLE,
                return_yaw FLOAT,
                return_pitch FLOAT,
                pending_release BOOLEAN DEFAULT 0,
                calculation_meta TEXT,
                PRIMARY KEY (player_uuid, punishment_type)
            )
            """;

    /**
     * One row per address; the ip primary key is what lets ipBan upsert with ON CONFLICT(ip), so a
     * second ban on the same address replaces the first instead of adding a row.
     */
    private static final String CREATE_IP_BANS = """
            CREATE TABLE IF NOT EXISTS ip_bans (
                ip TEXT PRIMARY KEY,
                reason TEXT NOT NULL,
                banner_name TEXT NOT NULL,
                created_at BIGINT NOT NULL,
                expires_at BIGINT NOT NULL,
                source_uuid TEXT
            )
            """;

    /**
     * Keyed by player alone, so recordLastSeenIp keeps only the latest address and time for each
     * player.
     */
    private static final String CREATE_LAST_SEEN_IP = """
            CREATE TABLE IF NOT EXISTS last_seen_ip (
                player_uuid TEXT PRIMARY KEY,
                ip TEXT NOT NULL,
                seen_at BIGINT NOT NULL
            )
            """;

    /**
     * The AUTOINCREMENT id is the handle the newest-entry update and delete statements target,
     * while created_at decides which entry is newest; the later columns are also added by
     * ensureHistorySchema to files created before they existed.
     */
    private static final String CREATE_PUNISHMENT_HISTORY = """
            CREATE TABLE IF NOT EXISTS punishment_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                player_uuid TEXT NOT NULL,
                reason_id TEXT NOT NULL,
                punishment_type TEXT NOT NULL,
                duration BIGINT,
                created_at BIGINT NOT NULL,
                operator_uuid TEXT,
                proof TEXT,
                notes TEXT,
                active_id TEXT,
                pardoned BOOLEAN DEFAULT 0
            )
            """;

    /**
     * getStaffNotes reads these rows back newest first by created_at; nothing here updates a note
     * after insertion.
     */
    private static final String CREATE_STAFF_NOTES = """
            CREATE TABLE IF NOT EXISTS staff_notes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                target_uuid TEXT NOT NULL,
                staff_uuid TEXT NOT NULL,
                staff_name TEXT NOT NULL,
                note_content TEXT NOT NULL,
                created_at BIGINT NOT NULL
            )
            """;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
        
        // The folder has to exist before the SQLite driver can create bans.db inside it.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // For a data folder at /opt/server/plugins/Punish this gives
        // jdbc:sqlite:/opt/server/plugins/Punish/bans.db; the driver creates the file on first
        // connect if it is absent.
        this.databaseUrl = "jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/bans.db";
        // Schema setup runs synchronously inside the constructor, so on success the instance is
        // ready once it returns; an SQL failure is only logged, leaving the object built and later
        // calls to retry the connection.
        initializeDatabase();
    }

    /**
     * Opens the connection, notes whether a legacy bans table exists, creates each v2 table if
     * absent, migrates legacy rows, patches an older history table and enables foreign keys; an
     * SQLException escaping any step is logged once and the steps after it are skipped.
     */
    private synchronized void initializeDatabase() {
        try {
            ensureConnection();
            
            // Check for legacy v1 table and migrate if necessary
            boolean hasBansTable = false;
            try (Statement stmt = connection.createStatement()) {
                // getTables is asked for the exact name bans; the renamed bans_backup_v1 does not
                // match, so after one successful migration this check stays false on later starts.
                try (ResultSet rs = connection.getMetaData().getTables(null, null, "bans", null)) {
                    if (rs.next()) hasBansTable = true;
                }
                
                // Create v2 tables
                stmt.execute(CREATE_ACTIVE_PUNISHMENTS);
                stmt.execute(CREATE_IP_BANS);
                stmt.execute(CREATE_LAST_SEEN_IP);
                stmt.execute(CREATE_PUNISHMENT_HISTORY);
                stmt.execute(CREATE_STAFF_NOTES);
                
                // Migrate data if legacy table exists
                if (hasBansTable) {
                    // Migration has to follow the CREATE statements because its INSERT ... SELECT
                    // writes into active_punishments.
                    migrateLegacyBans(stmt);
                }
            }
            
            // CREATE TABLE IF NOT EXISTS leaves an existing punishment_history untouched, so
            // columns added to the schema later have to be added here for older database files.
            ensureHistorySchema(connection);

            // Enable foreign keys
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA foreign_keys = ON;");
            }

            plugin.getLogger().info("Database (Justice Engine v2) initialized successfully");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error initializing database", e);
        }
    }

    /**
     * Copies each legacy row into active_punishments under the v2 column names, then renames the
     * source so initializeDatabase stops finding it; errors are caught and logged here so the rest
     * of initialization still runs.
     */
    private void migrateLegacyBans(Statement stmt) throws SQLException {
        plugin.getLogger().info("Migrating legacy 'bans' table to 'active_punishments'...");
        // INSERT OR IGNORE skips legacy rows whose (player_uuid, punishment_type) already exists,
        // so if the rename fails after the copy, the next start can repeat the copy without key
        // errors and without overwriting v2 rows; calculation_meta is not copied and stays null.
        try {
            // Migrate data from v1 'bans' to v2 'active_punishments'
            // We map 'banner_name' to 'operator'
            stmt.executeUpdate("""
                    INSERT OR IGNORE INTO active_punishments 
                    (player_uuid, player_name, reason, operator, start_time, end_time, punishment_type, 
                    inventory_cleared, banned_ip, return_world, return_x, return_y, return_z, return_yaw, return_pitch, pending_release)
                    SELECT 
                    player_uuid, player_name, reason, banner_name, ban_created, ban_expires, punishment_type,
                    inventory_cleared, banned_ip, return_world, return_x, return_y, return_z, return_yaw, return_pitch, pending_release
                    FROM bans
                """);
            
            // Rename legacy table so we don't migrate again
            stmt.executeUpdate("ALTER TABLE bans RENAME TO bans_backup_v1");
            plugin.getLogger().info("Migration complete. Legacy table renamed to bans_backup_v1.");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error migrating legacy bans", e);
        }
    }

    private void ensureHistorySchema(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            Set<String> columns = new HashSet<>();
            try (ResultSet rs = stmt.executeQuery("PRAGMA table_info(punishment_history)")) {
                while (rs.next()) {
                    columns.add(rs.getString("name"));
                }
            }

            if (!columns.contains("operator_uuid")) {
                stmt.execute("ALTER TABLE punishment_history ADD COLUMN operator_uuid TEXT");
            }
            if (!columns.contains("proof")) {
                stmt.execute("ALTER TABLE punishment_history ADD COLUMN proof TEXT");
            }
            if (!columns.contains("notes")) {
                stmt.execute("ALTER TABLE punishment_history ADD COLUMN notes TEXT");
            }
            if (!columns.contains("active_id")) {
                stmt.execute("ALTER TABLE punishment_history ADD COLUMN active_id TEXT");
            }
            if (!columns.contains("pardoned")) {
                // Existing rows take the DEFAULT 0 when the column is added, so older history
                // entries read as not pardoned.
                stmt.execute("ALTER TABLE punishment_history ADD COLUMN pardoned BOOLEAN DEFAULT 0");
            }
        }
    }

    /**
     * Reuses the open connection and opens a new one only when none exists or it has been closed,
     * so a query after closeConnection simply reconnects; holding the monitor keeps two threads
     * from replacing the connection at once.
     */
    private synchronized void ensureConnection() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        connection = DriverManager.getConnection(databaseUrl);
    }

    /**
     * The field keeps the closed object, which ensureConnection detects through isClosed and
     * replaces on the next query; close errors are logged, not thrown.
     */
    public synchronized void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error closing database connection", e);
        }
    }

    // Main entry point for applying punishments

    public CompletableFuture<Void> punishPlayer(UUID playerId, String playerName, String reason, String bannerName,
                                                long durationMillis, PunishmentType type, ReturnLocation returnLocation, String bannedIp) {
        // Start and end are computed on the calling thread before the task is queued, so time
        // spent waiting in the pool does not shorten the term; Long.MAX_VALUE passes through as
        // the permanent marker, otherwise a start of 1,000,000 ms and a duration of 60,000 ms give
        // an end of 1,060,000 ms.
        long currentTime = System.currentTimeMillis();
        long expiresAt = durationMillis == Long.MAX_VALUE ? Long.MAX_VALUE : currentTime + durationMillis;
        // The cached record mirrors what the upsert writes: inventory not cleared, no pending
        // release, plus the given return location and address.
        PunishmentRecord record = new PunishmentRecord(
                playerId.toString(), playerName, reason, bannerName, currentTime, expiresAt,
                false, type, returnLocation, false, bannedIp
        );

        // runAsync without an executor runs on the common ForkJoinPool; the future completes
        // normally even when the SQL fails, because the exception is logged inside the task rather
        // than rethrown.
        return CompletableFuture.runAsync(() -> {
            // v2 Schema UPSERT: uses ON CONFLICT for (player_uuid, punishment_type) composite key
            String sql = """
                    INSERT INTO active_punishments (player_uuid, player_name, reason, operator, start_time, end_time, punishment_type, 
                    inventory_cleared, return_world, return_x, return_y, return_z, return_yaw, return_pitch, pending_release, banned_ip)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)
                    ON CONFLICT(player_uuid, punishment_type) DO UPDATE SET
                        reason = excluded.reason,
                        operator = excluded.operator,
                        start_time = excluded.start_time,
                        end_time = excluded.end_time,
                        inventory_cleared = excluded.inventory_cleared,
                        return_world = excluded.return_world,
                        return_x = excluded.return_x,
                        return_y = excluded.return_y,
                        return_z = excluded.return_z,
                        return_yaw = excluded.return_yaw,
                        return_pitch = excluded.return_pitch,
                        pending_release = excluded.pending_release,
                        banned_ip = COALESCE(excluded.banned_ip, banned_ip)
                    """;

            // The monitor is held only around the SQL, so the cache update runs after the lock is
            // released; an SQLException skips the cache update and leaves any earlier cached
            // record for this player and type in place.
            try {
                synchronized (this) {
                    ensureConnection();

                    // On a conflict with the same player and type, player_name is not in the
                    // update list and keeps its stored value, and COALESCE keeps the stored
                    // banned_ip when the new one is null; every other field is replaced.
                    try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                        pstmt.setString(1, playerId.toString());
                        pstmt.setString(2, playerName);
                        pstmt.setString(3, reason);
                        pstmt.setString(4, bannerName);
                        pstmt.setLong(5, currentTime);
                        pstmt.setLong(6, expiresAt);
                        pstmt.setString(7, type.name());
                        // A new or replaced punishment starts with the inventory flag false, and
                        // the literal 0 in VALUES resets pending_release, so re-punishing a player
                        // awaiting release clears that flag.
                        pstmt.setBoolean(8, false);
                        
                        // Without a return location all six location columns are written as NULL;
                        // readers rebuild a ReturnLocation only when return_world is non-null.
                        if (returnLocation != null) {
                            pstmt.setString(9, returnLocation.world());
                            pstmt.setDouble(10, returnLocation.x());
                            pstmt.setDouble(11, returnLocation.y());
                            pstmt.setDouble(12, returnLocation.z());
                            pstmt.setFloat(13, returnLocation.yaw());
                            pstmt.setFloat(14, returnLocation.pitch());
                        } else {
                            pstmt.setNull(9, Types.VARCHAR);
                            pstmt.setNull(10, Types.DOUBLE);
                            pstmt.setNull(11, Types.DOUBLE);
                            pstmt.setNull(12, Types.DOUBLE);
                            pstmt.setNull(13, Types.FLOAT);
                            pstmt.setNull(14, Types.FLOAT);
                        }
                        
                        // A null address is bound as SQL NULL so the upsert's COALESCE keeps any
                        // address already stored on the row.
                        if (bannedIp != null) {
                            pstmt.setString(15, bannedIp);
                        } else {
                            pstmt.setNull(15, Types.VARCHAR);
                        }

                        pstmt.executeUpdate();
                    }
                }
                punishmentCache.cachePunishment(playerId, record);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error saving punishment for player: " + playerName, e);
            }
        });
    }

    // Convenience wrappers for Ban/Mute/Prison commands
    public CompletableFuture<Void> banPlayer(UUID playerId, String playerName, String reason, String bannerName, long banDuration) {
        // All three types share one row shape; these wrappers pick the type and pass null for what
        // it does not use, so none of them records a banned address.
        return punishPlayer(playerId, playerName, reason, bannerName, banDuration, PunishmentType.BAN, null, null);
    }

    public CompletableFuture<Void> mutePlayer(UUID playerId, String playerName, String reason, String bannerName, long duration) {
        return punishPlayer(playerId, playerName, reason, bannerName, duration, PunishmentType.MUTE, null, null);
    }

    public CompletableFuture<Void> imprisonPlayer(UUID playerId, String playerName, String reason, String bannerName, long duration, ReturnLocation returnLocation) {
        // Only the prison wrapper supplies a return location, which is what the later release
        // reads back.
        return punishPlayer(playerId, playerName, reason, bannerName, duration, PunishmentType.PRISON, returnLocation, null);
    }

    public CompletableFuture<Void> unbanPlayer(UUID playerId) {
        // Removes only the BAN row; mutes and prison terms for the same player stay.
        return clearPunishment(playerId, PunishmentType.BAN);
    }

    public CompletableFuture<Void> clearPunishment(UUID playerId) {
        // Deletes every punishment type for the player and drops that player's whole cache entry,
        // unlike the two-argument overload, which removes one type.
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM active_punishments WHERE player_uuid = ?";
            try {
                 synchronized (this) {
                    ensureConnection();
                    try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                        pstmt.setString(1, playerId.toString());
                        pstmt.executeUpdate();
                    }
                }
                punishmentCache.invalidate(playerId);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error clearing all punishments for player: " + playerId, e);
            }
        });
    }

    public CompletableFuture<Void> clearPunishment(UUID playerId, PunishmentType type) {
         // Removes one row and evicts only that type from the cache; the future completes normally
         // whether or not a row existed.
         return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM active_punishments WHERE player_uuid = ? AND punishment_type = ?";
            try {
                 synchronized (this) {
                    ensureConnection();
                    try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                        pstmt.setString(1, playerId.toString());
                        pstmt.setString(2, type.name());
                        pstmt.executeUpdate();
                    }
                }
                punishmentCache.removePunishment(playerId, type);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error clearing punishment " + type + " for player: " + playerId, e);
            }
        });
    }

    public CompletableFuture<Void> markPendingRelease(UUID playerId) {
        // Leaves the prison row in place with pending_release set, so record lookups still see the
        // term and hasPendingRelease turns true; a player with no PRISON row is unaffected.
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE active_punishments SET pending_release = 1 WHERE player_uuid = ? AND punishment_type = 'PRISON'";
            try {
                synchronized (this) {
                    ensureConnection();
                    try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                        pstmt.setString(1, playerId.toString());
                        pstmt.executeUpdate();
                    }
                }
                punishmentCache.invalidate(playerId); // Invalidate to ensure next check is fresh
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error marking pending release for player: " + playerId, e);
            }
        });
    }

    // Query Methods

    public synchronized boolean isPunished(UUID playerId, PunishmentType type) {
        // A cache hit counts as punished without reading end_time, so expiry is only noticed on
        // the SQL path. There an expired row is handed to an async clear, or a release flag for
        // PRISON, and false returns at once; the queued task waits on this monitor until this
        // method returns. A missing row gives false, and an SQL error gives true only for BAN.
        // Nothing found here is cached.
        if (punishmentCache.getPunishment(playerId, type) != null) {
            return true;
        }

        String sql = "SELECT end_time FROM active_punishments WHERE player_uuid = ? AND punishment_type = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, type.name());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        long expiresAt = rs.getLong("end_time");
                        // Expired means end_time at or before now and not the permanent marker: an
                        // end of 1,060,000 checked at 1,060,000 is expired, while Long.MAX_VALUE
                        // is not.
                        if (expiresAt <= System.currentTimeMillis() && expiresAt != Long.MAX_VALUE) {
                            // Expired - handle logic (clear punishment or mark release)
                            if (type == PunishmentType.PRISON) {
                                // Expired prison rows are flagged, not deleted, so each later
                                // check of the same expired term queues another markPendingRelease
                                // while the row remains.
                                markPendingRelease(playerId);
                            } else {
                                clearPunishment(playerId, type);
                            }
                            return false;
                        }
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking punishment status for: " + playerId, e);
            return type == PunishmentType.BAN; // Default to fail-safe for bans
        }
        return false;
    }

    public synchronized boolean isBanned(UUID playerId) {
        // The extra synchronized is reentrant with the monitor isPunished takes.
        return isPunished(playerId, PunishmentType.BAN);
    }
    
    public boolean isBannedCached(UUID playerId) {
        // Not synchronized itself, so this first cache probe runs without the monitor; on a miss
        // isPunished probes the cache again under the lock before going to SQL.
        if (punishmentCache.getPunishment(playerId, PunishmentType.BAN) != null) {
            return true;
        }
        return isPunished(playerId, PunishmentType.BAN);
    }

    public synchronized boolean isMuted(UUID playerId) {
        return isPunished(playerId, PunishmentType.MUTE);
    }

    public synchronized boolean isImprisoned(UUID playerId) {
        return isPunished(playerId, PunishmentType.PRISON);
    }

    /**
     * Builds a four-line message with section-sign colour codes from the BAN row, read straight
     * from the table with no cache and no expiry check. Times are rendered by Date.toString in the
     * server's default time zone, and the permanent marker prints as Never. A missing row and an
     * SQL error give the same fallback text.
     */
    public synchronized String getBanReason(UUID playerId) {
         String sql = "SELECT reason, operator, start_time, end_time FROM active_punishments WHERE player_uuid = ? AND punishment_type = 'BAN'";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return String.format("§cReason: §7%s\n§cBanned by: §7%s\n§cBanned on: §7%s\n§cExpires: §7%s", 
                            rs.getString("reason"), 
                            rs.getString("operator"),
                            new Date(rs.getLong("start_time")).toString(),
                            rs.getLong("end_time") == Long.MAX_VALUE ? "Never" : new Date(rs.getLong("end_time")).toString());
                    }
                }
            }
            return "§cBan information unavailable. Please contact staff.";
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting ban reason for: " + playerId, e);
        }
        return "§cBan information unavailable. Please contact staff.";
    }

    // Records

    public record ReturnLocation(String world, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Immutable snapshot of one active_punishments row: playerUuid holds the UUID as text,
     * expiresAt uses Long.MAX_VALUE for permanent, and returnLocation is null unless a world was
     * stored.
     */
    public record PunishmentRecord(
        String playerUuid,
        String playerName,
        String reason,
        String bannerName,
        long createdAt,
        long expiresAt,
        boolean inventoryCleared,
        PunishmentType punishmentType,
        ReturnLocation returnLocation,
        boolean pendingRelease,
        String bannedIp
    ) {}

    /**
     * Cache first; on a miss reads the row, rebuilds it and caches it. Neither path checks expiry,
     * so an expired row not yet cleaned up is still returned; null means no row or an SQL error.
     */
    public synchronized PunishmentRecord getPunishmentRecord(UUID playerId, PunishmentType type) {
        PunishmentRecord cached = punishmentCache.getPunishment(playerId, type);
        if (cached != null) return cached;

        String sql = "SELECT * FROM active_punishments WHERE player_uuid = ? AND punishment_type = ?";

        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, type.name());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        ReturnLocation location = null;
                        String world = rs.getString("return_world");
                        // return_world is the only column tested; with a world but null
                        // coordinates the location gets zeros, since getDouble and getFloat return
                        // 0 for SQL NULL.
                        if (world != null) {
                            location = new ReturnLocation(
                                    world,
                                    rs.getDouble("return_x"),
                                    rs.getDouble("return_y"),
                                    rs.getDouble("return_z"),
                                    rs.getFloat("return_yaw"),
                                    rs.getFloat("return_pitch")
                            );
                        }

                        // v2 mapping
                        PunishmentRecord record = new PunishmentRecord(
                                playerId.toString(),
                                rs.getString("player_name"),
                                rs.getString("reason"),
                                rs.getString("operator"), // Mapped from 'operator'
                                rs.getLong("start_time"),
                                rs.getLong("end_time"),
                                rs.getBoolean("inventory_cleared"),
                                PunishmentType.fromString(rs.getString("punishment_type")),
                                location,
                                rs.getBoolean("pending_release"),
                                rs.getString("banned_ip")
                        );
                        // Storing the record here lets isPunished answer from the cache on its
                        // next call without SQL.
                        punishmentCache.cachePunishment(playerId, record);
                        return record;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting punishment record for: " + playerId, e);
        }
        return null;
    }

    public synchronized PunishmentRecord getBanRecord(UUID playerId) {
        return getPunishmentRecord(playerId, PunishmentType.BAN);
    }
    
    // Returns the first active record, checking ban, then mute, then prison
     public synchronized PunishmentRecord getPunishmentRecord(UUID playerId) {
        // Returns the first type found in the order BAN, MUTE, PRISON, so a player who is both
        // banned and imprisoned is reported by the ban alone; each step reuses the per-type lookup
        // and its caching.
        PunishmentRecord record = getPunishmentRecord(playerId, PunishmentType.BAN);
        if (record != null) return record;
        record = getPunishmentRecord(playerId, PunishmentType.MUTE);
        if (record != null) return record;
        return getPunishmentRecord(playerId, PunishmentType.PRISON);
    }

    // Utility Methods

    public synchronized PunishmentRecord getPunishmentRecordByName(String playerName) {
        // Matching is case-insensitive on the stored name, and the ORDER BY puts a BAN row first;
        // between MUTE and PRISON rows SQLite takes whichever it reaches first, and LIMIT 1 keeps
        // one. The stored name is the one from the row's first insert, since the upsert does not
        // update player_name.
        String sql = "SELECT * FROM active_punishments WHERE LOWER(player_name) = LOWER(?) ORDER BY CASE WHEN punishment_type = 'BAN' THEN 1 ELSE 2 END LIMIT 1";

        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // Parsing the key from the row lets the cache be checked with the same
                        // player and type key the UUID lookups use.
                        UUID playerId = UUID.fromString(rs.getString("player_uuid"));
                        PunishmentType type = PunishmentType.fromString(rs.getString("punishment_type"));

                        // A cached record for this player and type is returned in place of the row
                        // just read.
                        PunishmentRecord cached = punishmentCache.getPunishment(playerId, type);
                        if (cached != null) return cached;

                        ReturnLocation location = null;
                        String world = rs.getString("return_world");
                        if (world != null) {
                            location = new ReturnLocation(
                                    world,
                                    rs.getDouble("return_x"),
                                    rs.getDouble("return_y"),
                                    rs.getDouble("return_z"),
                                    rs.getFloat("return_yaw"),
                                    rs.getFloat("return_pitch")
                            );
                        }

                        PunishmentRecord record = new PunishmentRecord(
                                playerId.toString(),
                                rs.getString("player_name"),
                                rs.getString("reason"),
                                rs.getString("operator"),
                                rs.getLong("start_time"),
                                rs.getLong("end_time"),
                                rs.getBoolean("inventory_cleared"),
                                type,
                                location,
                                rs.getBoolean("pending_release"),
                                rs.getString("banned_ip")
                        );
                        punishmentCache.cachePunishment(playerId, record);
                        return record;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting record by name: " + playerName, e);
        }
        return null;
    }

    /**
     * Reads the flag markPendingRelease sets, from the PRISON row only, without the cache; no row,
     * an unset flag and an SQL error all give false.
     */
    public synchronized boolean hasPendingRelease(UUID playerId) {
        String sql = "SELECT pending_release FROM active_punishments WHERE player_uuid = ? AND punishment_type = 'PRISON'";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getBoolean("pending_release");
                }
            }
            return false;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking pending release for: " + playerId, e);
        }
        return false;
    }

    /**
     * Sets the flag on every row for the player, whatever the type, and runs synchronously on the
     * caller's thread.
     */
    public synchronized void setInventoryCleared(UUID playerId) {
        String sql = "UPDATE active_punishments SET inventory_cleared = 1 WHERE player_uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.executeUpdate();
            }
            // Cached records still carry the old flag.
            punishmentCache.invalidate(playerId);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error marking inventory cleared for: " + playerId, e);
        }
    }

    /**
     * Looks at rows of any type; with several, the flag comes from whichever row SQLite returns
     * first, and no row or an error gives false.
     */
    public synchronized boolean hasInventoryBeenCleared(UUID playerId) {
        String sql = "SELECT inventory_cleared FROM active_punishments WHERE player_uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getBoolean("inventory_cleared");
                }
            }
            return false;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking inventory cleared for: " + playerId, e);
        }
        return false;
    }

    /**
     * Returns the BAN end_time as stored, even when already past; no row and an SQL error both
     * return Long.MAX_VALUE, the same value a permanent ban has.
     */
    public synchronized long getBanExpiration(UUID playerId) {
        String sql = "SELECT end_time FROM active_punishments WHERE player_uuid = ? AND punishment_type = 'BAN'";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getLong("end_time");
                }
            }
            return Long.MAX_VALUE;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting ban expiration for: " + playerId, e);
        }
        return Long.MAX_VALUE;
    }

    /**
     * Lists every BAN row regardless of expiry; a player_uuid that does not parse is skipped
     * instead of failing the list, and an SQL error returns whatever was collected first.
     */
    public synchronized List<UUID> getBannedPlayers() {
        List<UUID> bannedPlayers = new ArrayList<>();
        String sql = "SELECT player_uuid FROM active_punishments WHERE punishment_type = 'BAN'";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    try {
                        bannedPlayers.add(UUID.fromString(rs.getString("player_uuid")));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting banned players", e);
        }
        return bannedPlayers;
    }

    /**
     * Prefix search over names from every punishment type, case-insensitive, distinct and capped
     * at 25; an empty query becomes "%" and lists any 25 names, and % or _ in the query act as
     * LIKE wildcards.
     */
    public synchronized List<String> searchBannedPlayers(String query) {
        List<String> matches = new ArrayList<>();
        String sql = "SELECT DISTINCT player_name FROM active_punishments WHERE LOWER(player_name) LIKE LOWER(?) LIMIT 25";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, query + "%");
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) matches.add(rs.getString("player_name"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error searching banned players: " + query, e);
        }
        return matches;
    }

    /**
     * Finds rows whose end_time has passed, queues the same per-type handling isPunished uses and
     * counts each one. The queued tasks wait for this monitor and run after this method returns,
     * so the count is of scheduled actions, not finished ones. Expired prison rows stay in the
     * table and are counted again on every run.
     */
    public synchronized int cleanupExpiredPunishments() {
        int cleaned = 0;
        String sql = "SELECT player_uuid, punishment_type FROM active_punishments WHERE end_time <= ? AND end_time != ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, System.currentTimeMillis());
                pstmt.setLong(2, Long.MAX_VALUE);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        UUID id = UUID.fromString(rs.getString("player_uuid"));
                        PunishmentType type = PunishmentType.fromString(rs.getString("punishment_type"));

                        if (type == PunishmentType.PRISON) {
                            markPendingRelease(id);
                        } else {
                            clearPunishment(id, type);
                        }
                        cleaned++;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error cleaning up expired punishments", e);
        }
        // Also clean IP bans while we are at it
        cleaned += cleanupExpiredIpBans();
        // The total is expired punishment rows found plus expired IP ban rows deleted, so one
        // expired prison row and two expired IP bans return 3.
        return cleaned;
    }

    // =========================================================================
    // Punishment History (Rap Sheet)
    // =========================================================================

    public synchronized void addPunishmentHistory(UUID playerId, String reasonId, PunishmentType type, long duration) {
        // Writes a minimal entry stamped with the current time; operator_uuid, proof, notes and
        // active_id stay NULL and pardoned takes its default 0.
        String sql = "INSERT INTO punishment_history (player_uuid, reason_id, punishment_type, duration, created_at) VALUES (?, ?, ?, ?, ?)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, reasonId);
                pstmt.setString(3, type.name());
                pstmt.setLong(4, duration);
                pstmt.setLong(5, System.currentTimeMillis());
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error adding history for: " + playerId, e);
        }
    }

    public synchronized void addRichHistory(UUID playerId, String reasonId, PunishmentType type,
                                            long duration, String operatorUuid, String proof, String notes) {
        // Adds operator, proof and notes to what addPunishmentHistory writes; active_id is still
        // left unset.
        String sql = "INSERT INTO punishment_history (player_uuid, reason_id, punishment_type, duration, created_at, operator_uuid, proof, notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, reasonId);
                pstmt.setString(3, type.name());
                pstmt.setLong(4, duration);
                pstmt.setLong(5, System.currentTimeMillis());
                pstmt.setString(6, operatorUuid);
                pstmt.setString(7, proof);
                pstmt.setString(8, notes);
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error adding rich history for: " + playerId, e);
        }
    }

    public synchronized boolean updateLatestHistoryProof(UUID playerId, String proof) {
        // The subquery picks the player's newest entry by created_at, so only that row changes;
        // true means a row was updated, false means the player has no history or the update
        // failed.
        String sql = "UPDATE punishment_history SET proof = ? WHERE id = (SELECT id FROM punishment_history WHERE player_uuid = ? ORDER BY created_at DESC LIMIT 1)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, proof);
                pstmt.setString(2, playerId.toString());
                int rows = pstmt.executeUpdate();
                return rows > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error updating proof for: " + playerId, e);
        }
        return false;
    }

    public synchronized int getPunishmentHistoryCount(UUID playerId, String reasonId) {
        // Counts every matching entry, pardoned ones included; returns 0 both for no entries and
        // for an SQL error.
        String sql = "SELECT COUNT(*) FROM punishment_history WHERE player_uuid = ? AND reason_id = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, reasonId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error counting history for: " + playerId, e);
        }
        return 0;
    }

    public synchronized int getTotalPunishmentCount(UUID playerId) {
        // Counts entries over all reasons, pardoned ones included, with the same 0 fallback.
        String sql = "SELECT COUNT(*) FROM punishment_history WHERE player_uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error counting total history for: " + playerId, e);
        }
        return 0;
    }

    public synchronized void removeLastPunishmentHistory(UUID playerId) {
        // Deletes only the player's newest entry, chosen by created_at as in
        // updateLatestHistoryProof; a player with no history is unaffected.
        String sql = "DELETE FROM punishment_history WHERE id = (SELECT id FROM punishment_history WHERE player_uuid = ? ORDER BY created_at DESC LIMIT 1)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error removing last history for: " + playerId, e);
        }
    }

    public synchronized void removeLastPunishmentHistory(UUID playerId, String reasonId) {
        // The newest entry is chosen among those with the given reason id, so entries for other
        // reasons are kept.
        String sql = "DELETE FROM punishment_history WHERE id = (SELECT id FROM punishment_history WHERE player_uuid = ? AND reason_id = ? ORDER BY created_at DESC LIMIT 1)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, reasonId);
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error removing last history for: " + playerId, e);
        }
    }

    // =========================================================================
    // Staff Notes
    // =========================================================================

    public synchronized void addStaffNote(UUID targetId, UUID staffId, String staffName, String content) {
        // Stores the staff UUID and the display name passed in at the time of writing; nothing
        // here updates the name later.
        String sql = "INSERT INTO staff_notes (target_uuid, staff_uuid, staff_name, note_content, created_at) VALUES (?, ?, ?, ?, ?)";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, targetId.toString());
                pstmt.setString(2, staffId.toString());
                pstmt.setString(3, staffName);
                pstmt.setString(4, content);
                pstmt.setLong(5, System.currentTimeMillis());
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error adding staff note for: " + targetId, e);
        }
    }

    /**
     * Read-side view of a note carrying the stored staff name; the staff UUID and target are not
     * included.
     */
    public record StaffNote(int id, String staffName, String content, long createdAt) {}

    /**
     * Returns notes newest first; an empty list means either no notes or an SQL error.
     */
    public synchronized List<StaffNote> getStaffNotes(UUID targetId) {
        List<StaffNote> notes = new ArrayList<>();
        String sql = "SELECT id, staff_name, note_content, created_at FROM staff_notes WHERE target_uuid = ? ORDER BY created_at DESC";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, targetId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        notes.add(new StaffNote(
                                rs.getInt("id"),
                                rs.getString("staff_name"),
                                rs.getString("note_content"),
                                rs.getLong("created_at")
                        ));
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting staff notes for: " + targetId, e);
        }
        return notes;
    }

    // =========================================================================
    // IP Tracking and IP Bans
    // =========================================================================

    public synchronized void recordLastSeenIp(UUID playerId, String ip) {
        // A null or blank address is dropped so it never replaces a stored one; otherwise the
        // upsert overwrites the player's previous address and time.
        if (ip == null || ip.isBlank()) return;
        String sql = """
                INSERT INTO last_seen_ip (player_uuid, ip, seen_at)
                VALUES (?, ?, ?)
                ON CONFLICT(player_uuid) DO UPDATE SET ip = excluded.ip, seen_at = excluded.seen_at
                """;
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                pstmt.setString(2, ip);
                pstmt.setLong(3, System.currentTimeMillis());
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error recording IP for player: " + playerId, e);
        }
    }

    /**
     * Null when the player has no recorded address or the query fails.
     */
    public synchronized String getLastSeenIp(UUID playerId) {
        String sql = "SELECT ip FROM last_seen_ip WHERE player_uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) return rs.getString("ip");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error fetching last seen IP for: " + playerId, e);
        }
        return null;
    }

    /**
     * Upserts one ban per address, replacing every field of an earlier ban on it, with the same
     * Long.MAX_VALUE rule as punishPlayer; blank addresses are ignored, sourceUuid may be null,
     * and the write runs on the caller's thread.
     */
    public synchronized void ipBan(String ip, String reason, String bannerName, long durationMillis, UUID sourceUuid) {
        if (ip == null || ip.isBlank()) return;
        String sql = """
                INSERT INTO ip_bans (ip, reason, banner_name, created_at, expires_at, source_uuid)
                VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT(ip) DO UPDATE SET
                    reason = excluded.reason,
                    banner_name = excluded.banner_name,
                    created_at = excluded.created_at,
                    expires_at = excluded.expires_at,
                    source_uuid = excluded.source_uuid
                """;
        long now = System.currentTimeMillis();
        long expiresAt = durationMillis == Long.MAX_VALUE ? Long.MAX_VALUE : now + durationMillis;

        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, ip);
                pstmt.setString(2, reason);
                pstmt.setString(3, bannerName);
                pstmt.setLong(4, now);
                pstmt.setLong(5, expiresAt);
                pstmt.setString(6, sourceUuid != null ? sourceUuid.toString() : null);
                pstmt.executeUpdate();
            }
            // A cached record of an earlier ban of this address would hide the new one.
            punishmentCache.removeIpBan(ip);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving IP ban: " + ip, e);
        }
    }

    /**
     * A cache hit is trusted without an expiry check. From the table, an expired ban is deleted
     * synchronously through clearIpBan, which re-enters this monitor, and false returns; an SQL
     * error returns true, and blank input returns false.
     */
    public synchronized boolean isIpBanned(String ip) {
        if (ip == null || ip.isBlank()) return false;

        if (punishmentCache.getIpBan(ip) != null) {
            return true;
        }

        String sql = "SELECT expires_at FROM ip_bans WHERE ip = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, ip);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        long expires = rs.getLong("expires_at");
                        // An expires_at of 5,000 checked at 5,000 counts as expired and is
                        // removed.
                        if (expires != Long.MAX_VALUE && expires <= System.currentTimeMillis()) {
                            clearIpBan(ip);
                            return false;
                        }
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking IP ban for: " + ip, e);
            return true; // Fail-safe
        }
        return false;
    }

    /**
     * Cache first, then the table, caching what it finds; neither path checks expiry, and null
     * covers blank input, no ban and an SQL error.
     */
    public synchronized IpBanRecord getIpBanRecord(String ip) {
        if (ip == null || ip.isBlank()) return null;
        IpBanRecord cached = punishmentCache.getIpBan(ip);
        if (cached != null) return cached;

        String sql = "SELECT ip, reason, banner_name, created_at, expires_at, source_uuid FROM ip_bans WHERE ip = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, ip);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        IpBanRecord record = new IpBanRecord(
                                rs.getString("ip"),
                                rs.getString("reason"),
                                rs.getString("banner_name"),
                                rs.getLong("created_at"),
                                rs.getLong("expires_at"),
                                rs.getString("source_uuid")
                        );
                        punishmentCache.cacheIpBan(ip, record);
                        return record;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting IP ban record for: " + ip, e);
        }
        return null;
    }

    /**
     * The cache entry is dropped only after the delete succeeds; blank input does nothing.
     */
    public synchronized void clearIpBan(String ip) {
        if (ip == null || ip.isBlank()) return;
        String sql = "DELETE FROM ip_bans WHERE ip = ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, ip);
                pstmt.executeUpdate();
            }
            punishmentCache.removeIpBan(ip);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error clearing IP ban for: " + ip, e);
        }
    }

    /**
     * Deletes every expired ban in one statement and returns the number of rows removed, or 0 on
     * error.
     */
    public synchronized int cleanupExpiredIpBans() {
        String sql = "DELETE FROM ip_bans WHERE expires_at <= ? AND expires_at != ?";
        try {
            ensureConnection();
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, System.currentTimeMillis());
                pstmt.setLong(2, Long.MAX_VALUE);
                return pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error cleaning up IP bans", e);
        }
        return 0;
    }

    /**
     * Mirrors one ip_bans row; sourceUuid is text and may be null.
     */
    public record IpBanRecord(String ip, String reason, String bannerName, long createdAt, long expiresAt, String sourceUuid) {}
    
    // Async Helpers
    public CompletableFuture<PunishmentRecord> getPunishmentRecordAsync(UUID playerId) {
        // These wrappers only move the blocking call onto the common ForkJoinPool; each still
        // waits for this object's monitor, so it runs one at a time with every other database
        // call. The wrapped methods catch SQL errors themselves, so these futures complete with
        // those methods' fallback results rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> getPunishmentRecord(playerId));
    }
    
    public CompletableFuture<IpBanRecord> getIpBanRecordAsync(String ip) {
        return CompletableFuture.supplyAsync(() -> getIpBanRecord(ip));
    }
    
    public CompletableFuture<Boolean> isBannedAsync(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> isBanned(playerId));
    }
    
    public CompletableFuture<Boolean> isIpBannedAsync(String ip) {
        return CompletableFuture.supplyAsync(() -> isIpBanned(ip));
    }
    
    public CompletableFuture<Void> setInventoryClearedAsync(UUID playerId) {
        return CompletableFuture.runAsync(() -> setInventoryCleared(playerId));
    }
    
    public CompletableFuture<Void> recordLastSeenIpAsync(UUID playerId, String ip) {
        return CompletableFuture.runAsync(() -> recordLastSeenIp(playerId, ip));
    }
}
