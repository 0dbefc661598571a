package tartarus.punishments.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tartarus.punishments.Punishments;
import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;

/**
 * This is a process-wide singleton facade over the plugin's database and config, set up once from
 * onEnable.
 */
public class TartarusAPI {
    private static TartarusAPI instance;
    private final Punishments plugin;
    private final DatabaseManager databaseManager;

    /**
     * The database manager is captured once here, while config is read through the plugin on every
     * call.
     */
    private TartarusAPI(Punishments plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * Only the first call stores an instance; later calls are ignored, even with a different
     * plugin.
     */
    public static void initialize(Punishments plugin) {
        if (instance == null) {
            instance = new TartarusAPI(plugin);
        }
    }

    /**
     * This throws IllegalStateException until initialize has been called.
     */
    public static TartarusAPI getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TartarusAPI has not been initialized!");
        }
        return instance;
    }

    /**
     * Checks if a player has an active punishment of a specific type.
     *
     * @param uuid The UUID of the player
     * @param type The type of punishment to check for
     * @return The punishment record if active, null otherwise
     */
    public DatabaseManager.PunishmentRecord getActivePunishment(UUID uuid, PunishmentType type) {
        return databaseManager.getPunishmentRecord(uuid, type);
    }

    /**
     * Checks if a player is currently banned.
     *
     * @param uuid The UUID of the player
     * @return The ban record if banned, null otherwise
     */
    public DatabaseManager.PunishmentRecord getActiveBan(UUID uuid) {
        return databaseManager.getBanRecord(uuid);
    }

    /**
     * Gets all staff notes for a player.
     *
     * @param uuid The UUID of the player
     * @return A list of staff notes
     */
    public List<DatabaseManager.StaffNote> getStaffNotes(UUID uuid) {
        return databaseManager.getStaffNotes(uuid);
    }

    /**
     * Gets all configured ban reasons.
     *
     * @return A map of reason IDs to PunishmentReason objects
     */
    public Map<String, ConfigManager.PunishmentReason> getBanReasons() {
        if (plugin != null) {
            return plugin.getConfigManager().getBanReasons();
        }
        return Collections.emptyMap();
    }

    /**
     * Gets the underlying DatabaseManager.
     *
     * @return The DatabaseManager instance
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
