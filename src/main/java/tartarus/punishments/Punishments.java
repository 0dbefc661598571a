/*
 * Bootstraps the plugin. onEnable builds the config, formatter, database and freeze managers and
 * picks a messaging service. It then hands one shared PlayerJoinListener, FreezeManager and
 * MessagingService to every command executor and event listener, so commands and event handlers
 * work on the same objects. Construction order matters: each object exists before it is passed to
 * a constructor, and TartarusAPI reads the database manager through its getter. onDisable guards
 * each field against null before tearing it down, and the JanusMCD integration is only attempted
 * when a plugin of that name is installed.
 */
package tartarus.punishments;

import org.bukkit.plugin.java.JavaPlugin;

import tartarus.punishments.api.TartarusAPI;
import tartarus.punishments.commands.BanCommand;
import tartarus.punishments.commands.BanListCommand;
import tartarus.punishments.commands.CheckPunishmentsCommand;
import tartarus.punishments.commands.EvidenceCommand;
import tartarus.punishments.commands.NoteCommand;
import tartarus.punishments.commands.PrisonCommand;
import tartarus.punishments.commands.ScreenshareCommand;
import tartarus.punishments.commands.SetPrisonCommand;
import tartarus.punishments.commands.UnbanCommand;
import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.integration.JanusIntegration;
import tartarus.punishments.listeners.MuteListener;
import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.listeners.ShadowBanListener;
import tartarus.punishments.listeners.ShadowMuteListener;
import tartarus.punishments.prison.FreezeManager;
import tartarus.punishments.screenshare.ScreenshareManager;
import tartarus.punishments.util.AdventureMessagingService;
import tartarus.punishments.util.BanMessageFormatter;
import tartarus.punishments.util.LegacyMessagingService;
import tartarus.punishments.util.MessagingService;

/**
 * Main plugin class for the Punishments plugin.
 */
public class Punishments extends JavaPlugin {

    /**
     * Each manager field stays null until onEnable assigns it, so the getters below return null if
     * read earlier, and onDisable checks the fields it uses before touching them.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private PlayerJoinListener playerJoinListener;
    private MessagingService messagingService;
    private BanMessageFormatter banMessageFormatter;
    private FreezeManager freezeManager;
    private ScreenshareManager screenshareManager;

    @Override
    public void onEnable() {
        // Save default configuration
        saveDefaultConfig();
        // saveDefaultConfig copies the bundled config.yml only when no file exists yet, so
        // reloading afterwards makes the in-memory configuration match the file on disk.
        reloadConfig();

        // Initialize managers
        configManager = new ConfigManager(this);
        banMessageFormatter = new BanMessageFormatter(configManager);
        // TartarusAPI.initialize below reads this manager through getDatabaseManager, so it has to
        // be assigned first; initialize also keeps the first instance it creates and ignores later
        // calls.
        databaseManager = new DatabaseManager(this);
        
        // Initialize TartarusAPI
        TartarusAPI.initialize(this);
        
        freezeManager = new FreezeManager(this);

        // Initialize messaging service. Prefer Adventure, but fall back to a legacy
        // implementation.
        try {
            // Catching Throwable rather than Exception also covers NoClassDefFoundError and other
            // linkage errors, which is how a server without the Adventure classes ends up on the
            // legacy service.
            messagingService = new AdventureMessagingService(this);
        } catch (Throwable t) {
            // If any class is missing or anything fails during initialization, fall
            // back to the
            // legacy implementation.
            getLogger().warning("Falling back to legacy messaging: " + t.getMessage());
            messagingService = new LegacyMessagingService();
        }

        // Initialize listeners and managers
        playerJoinListener = new PlayerJoinListener(
                configManager,
                databaseManager,
                this,
                messagingService,
                banMessageFormatter,
                freezeManager);
                
        // Initialize ScreenshareManager
        screenshareManager = new ScreenshareManager(
            this, configManager, playerJoinListener, freezeManager, messagingService);

        // Register commands
        BanCommand banCommand = new BanCommand(this, configManager, playerJoinListener, messagingService);
        // getCommand returns null for a name not declared in the plugin's plugin.yml, so every
        // name used here must be declared there or enabling fails with a NullPointerException.
        // Commands that also complete tabs reuse one instance for both roles.
        getCommand("punish").setExecutor(banCommand);
        getCommand("punish").setTabCompleter(banCommand);

        UnbanCommand unbanCommand = new UnbanCommand(this, playerJoinListener, messagingService, screenshareManager);
        getCommand("forgive").setExecutor(unbanCommand);
        getCommand("forgive").setTabCompleter(unbanCommand);

        getCommand("banlist").setExecutor(new BanListCommand(playerJoinListener, this, messagingService));

        PrisonCommand prisonCommand = new PrisonCommand(
                this, databaseManager, freezeManager, messagingService, configManager);
        getCommand("prison").setExecutor(prisonCommand);
        getCommand("prison").setTabCompleter(prisonCommand);
        getCommand("setprison").setExecutor(new SetPrisonCommand(configManager, messagingService));
        
        ScreenshareCommand screenshareCommand = 
            new ScreenshareCommand(this, screenshareManager, playerJoinListener, messagingService);
        getCommand("screenshare").setExecutor(screenshareCommand);
        getCommand("screenshare").setTabCompleter(screenshareCommand);

        CheckPunishmentsCommand checkPunishmentsCommand = new CheckPunishmentsCommand(databaseManager, configManager, messagingService);
        getCommand("checkpunishments").setExecutor(checkPunishmentsCommand);
        getCommand("checkpunishments").setTabCompleter(checkPunishmentsCommand);

        EvidenceCommand evidenceCommand = new EvidenceCommand(this, databaseManager, messagingService);
        getCommand("evidence").setExecutor(evidenceCommand);
        getCommand("evidence").setTabCompleter(evidenceCommand);

        NoteCommand noteCommand = new NoteCommand(this, databaseManager, messagingService);
        getCommand("note").setExecutor(noteCommand);
        getCommand("note").setTabCompleter(noteCommand);

        // Register listeners
        getServer().getPluginManager().registerEvents(playerJoinListener, this);
        // The FreezeManager and ScreenshareManager registered here are the same instances handed
        // to the commands above, so command handling and event handling share one object each.
        getServer().getPluginManager().registerEvents(freezeManager, this);
        getServer().getPluginManager().registerEvents(screenshareManager, this);
        getServer().getPluginManager().registerEvents(new MuteListener(databaseManager, messagingService), this);
        
        // Register Shadow Ban/Mute listeners
        getServer().getPluginManager().registerEvents(new ShadowMuteListener(databaseManager), this);
        getServer().getPluginManager().registerEvents(new ShadowBanListener(databaseManager), this);
        
        // Register JanusMCD Integration if plugin is present
        if (getServer().getPluginManager().getPlugin("JanusMCD") != null) {
            // The presence check only proves that a plugin named JanusMCD is loaded; its API
            // classes can still be absent, which shows up as NoClassDefFoundError when
            // JanusIntegration is first linked and is caught below.
            try {
                JanusIntegration janusIntegration = 
                    new JanusIntegration(this);
                
                // Register for events (to handle delayed JanusMCD loading)
                getServer().getPluginManager().registerEvents(janusIntegration, this);
                
                // Try to register immediately if JanusMCD is already loaded
                if (!janusIntegration.register()) {
                    getLogger().info("JanusAPI service not registered yet. Waiting for JanusMCD to load...");
                }
            } catch (NoClassDefFoundError e) {
                // JanusMCD API not available on classpath
                getLogger().warning("JanusMCD plugin found but API classes missing!");
            }
        }

        getLogger().info("Punishments plugin enabled!");
    }

    /**
     * The expired-punishment cleanup runs before closeConnection, so it still has the manager's
     * connection; swapping those two calls would run the cleanup after the close.
     */
    @Override
    public void onDisable() {
        // Clean up any expired punishments and close database connections
        if (databaseManager != null) {
            // Run a final cleanup of old punishments
            int expired = databaseManager.cleanupExpiredPunishments();
            if (expired > 0) {
                getLogger().info("Cleaned up " + expired + " expired punishments on shutdown");
            }

            databaseManager.closeConnection();
        }

        // Close messaging service
        if (messagingService != null) {
            // Each teardown step is guarded separately, so an enable that stopped partway and left
            // later fields null still closes whatever was created.
            messagingService.close();
        }

        // Clean up freeze manager
        if (freezeManager != null) {
            freezeManager.cleanup();
        }
        
        getLogger().info("Punishments plugin disabled!");
    }

    /**
     * TartarusAPI's constructor reads these getters, so it sees whatever onEnable has assigned at
     * the moment initialize runs.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PlayerJoinListener getPlayerJoinListener() {
        return playerJoinListener;
    }
}
