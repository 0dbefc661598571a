/*
 * Builds the plugin's in-memory settings from its YAML config: punishment reasons, the ban-screen
 * layout, an optional prison location, screenshare settings and a global linear escalation rule.
 * loadConfig runs from the constructor and can run again later. It first writes any missing
 * defaults into the config, including moving an old screensharereject reason into the
 * screenshare.reject section. It then parses each section into fields and saves the file only if
 * something was added. Ban-message lines may be plain strings, maps with text and color, or nested
 * lists, and the built-in layout is used when none of them parse.
 */
package tartarus.punishments.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import tartarus.punishments.model.PunishmentType;

/**
 * Holds the parsed state that loadConfig refreshes, so getters return values as of the last load
 * or setPrisonLocation call.
 */
public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Keyed by the lower-cased config key; cleared and refilled on every load.
     */
    private final Map<String, PunishmentReason> reasons = new HashMap<>();
    /**
     * Built-in layout, used when ban-message.lines yields no parseable line; the brace
     * placeholders stay in the text, since this class never fills them in.
     */
    private static final List<BanMessageLine> DEFAULT_BAN_MESSAGE_LAYOUT = List.of(
            BanMessageLine.colored("", NamedTextColor.GRAY),
            BanMessageLine.colored("You are banned from this server!", NamedTextColor.RED),
            BanMessageLine.colored("Player: {player}", NamedTextColor.WHITE),
            BanMessageLine.colored("Reason: {reason}", NamedTextColor.WHITE),
            BanMessageLine.colored("Duration: {duration}", NamedTextColor.WHITE),
            BanMessageLine.colored("Banned by: {banner}", NamedTextColor.WHITE)
    );
    private static final BanMessageLine DEFAULT_INVENTORY_CLEARED_LINE =
            BanMessageLine.colored("Your inventory has been cleared.", NamedTextColor.RED);
    /**
     * Starts as a mutable copy of the defaults so the layout is usable before loadBanMessage runs.
     */
    private List<BanMessageLine> banMessageLayout = new ArrayList<>(DEFAULT_BAN_MESSAGE_LAYOUT);
    private BanMessageLine inventoryClearedLine = DEFAULT_INVENTORY_CLEARED_LINE;
    /**
     * Null means no prison world is configured.
     */
    private PrisonLocation prisonLocation;

    /**
     * Loads at once, so the plugin's config must be readable when this object is built.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public record PrisonLocation(String world, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Order matters: defaults are written before parsing so the parsers see them, and ban reasons
     * load before loadScreenshareReason so its entry wins.
     */
    public void loadConfig() {
        // Clearing makes reasons deleted from the file disappear on reload.
        reasons.clear();
        // Writes the bundled default file only when none exists yet.
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();
        // The |= form still calls ensureScreenshareDefaults even when the first call already
        // returned true.
        boolean updated = ensureBanMessageDefaults(config);
        updated |= ensureScreenshareDefaults(config);

        // Load prison location
        loadPrisonLocation(config);

        // Load ban reasons
        if (config.contains("ban-reasons")) {
            // getKeys(false) returns only direct children, so each child key is one reason.
            for (String key : config.getConfigurationSection("ban-reasons").getKeys(false)) {
                String path = "ban-reasons." + key;
                String reason = config.getString(path + ".reason");
                // Without a reason text, the key with a capitalised first letter is shown, e.g.
                // key spam gives Spam.
                String display = (reason != null) ? reason : key.substring(0, 1).toUpperCase() + key.substring(1);
                String duration = config.getString(path + ".duration");
                boolean inventoryClear = config.getBoolean(path + ".inventoryClear", false);
                // Missing permission becomes an empty string, which getFullPermissionNode maps to
                // the generic punish node.
                String permission = config.getString(path + ".permission", "").trim();
                String customReason = config.getString(path + ".customReason", "").trim();
                String punishmentType = config.getString(path + ".punishmentType", "ban");

                // Scaling fields
                String mode = config.getString(path + ".mode", "default").toLowerCase();

                // Fractal Data
                List<?> rawSteps = config.getList(path + ".steps");
                // Each step is a list whose first two items are type and duration, e.g. [[typeA,
                // 1h], [typeB, 1d]] gives two steps; items that are not lists or have fewer than
                // two entries are skipped, and extra entries are ignored.
                List<PunishmentStep> fractalSteps = new ArrayList<>();
                if (rawSteps != null) {
                    for (Object stepObj : rawSteps) {
                        if (stepObj instanceof List<?> list && list.size() >= 2) {
                            String typeStr = String.valueOf(list.get(0));
                            // String.valueOf turns a bare number such as 30 into the string 30.
                            String durationStr = String.valueOf(list.get(1));
                            fractalSteps.add(new PunishmentStep(PunishmentType.fromString(typeStr), durationStr));
                        }
                    }
                }

                // Linear Data
                int linearThreshold = config.getInt(path + ".linear-threshold", 3);
                String linearActionStr = config.getString(path + ".linear-action", "ban");
                PunishmentType linearAction = PunishmentType.fromString(linearActionStr);
                String linearDuration = config.getString(path + ".linear-duration", "perma");

                // Only logs; the reason is still registered.
                if (permission == null || permission.isEmpty()) {
                    plugin.getLogger().warning("Ban reason '" + key + "' has no permission set. Defaulting to 'tartarus.punishments.punish' in command checks.");
                }

                // Two keys that differ only in case share one slot, and the one read later
                // replaces the earlier one.
                reasons.put(key.toLowerCase(), new PunishmentReason(
                        key.toLowerCase(),
                        display,
                        customReason,
                        duration,
                        inventoryClear,
                        permission,
                        PunishmentType.fromString(punishmentType),
                        mode,
                        fractalSteps,
                        linearThreshold,
                        linearAction,
                        linearDuration
                ));
            }
        }
        // These run after the reasons loop; loadScreenshareReason overwrites any ban reason whose
        // lower-cased key is screensharereject.
        loadBanMessage(config);
        loadScreenshareReason(config);
        loadScreenshareSettings(config);
        loadGlobalLinearSettings(config);
        // The file is written only when defaults were inserted during this load.
        if (updated) {
            plugin.saveConfig();
        }
    }

    /**
     * When no world is configured, there is no prison location. Missing coordinates read as 0.
     */
    private void loadPrisonLocation(FileConfiguration config) {
        // Presence of the world key alone decides; missing coordinates or angles read as 0.
        if (config.contains("prison.location.world")) {
            String world = config.getString("prison.location.world");
            double x = config.getDouble("prison.location.x");
            double y = config.getDouble("prison.location.y");
            double z = config.getDouble("prison.location.z");
            // Stored as double in the config and narrowed to float for the record.
            float yaw = (float) config.getDouble("prison.location.yaw");
            float pitch = (float) config.getDouble("prison.location.pitch");
            prisonLocation = new PrisonLocation(world, x, y, z, yaw, pitch);
        } else {
            prisonLocation = null;
        }
    }

    /**
     * Both the layout and the inventory line fall back to the built-in defaults when nothing
     * parses, so neither ends up empty or null.
     */
    private void loadBanMessage(FileConfiguration config) {
        List<?> rawLines = config.getList("ban-message.lines");
        List<BanMessageLine> parsedLines = parseLines(rawLines);
        if (parsedLines.isEmpty()) {
            parsedLines = new ArrayList<>(DEFAULT_BAN_MESSAGE_LAYOUT);
        }
        banMessageLayout = parsedLines;

        // Read as a raw object so any of the shapes parseLine accepts can be used.
        Object rawInventoryLine = config.get("ban-message.inventory-cleared-line");
        BanMessageLine parsedInventoryLine = parseLine(rawInventoryLine);
        if (parsedInventoryLine == null) {
            parsedInventoryLine = DEFAULT_INVENTORY_CLEARED_LINE;
        }
        inventoryClearedLine = parsedInventoryLine;
    }

    /**
     * A null list gives an empty result; entries that parse to null, such as maps without text,
     * are dropped.
     */
    private List<BanMessageLine> parseLines(List<?> rawLines) {
        if (rawLines == null) {
            return new ArrayList<>();
        }
        List<BanMessageLine> parsed = new ArrayList<>();
        for (Object entry : rawLines) {
            BanMessageLine line = parseLine(entry);
            if (line != null) {
                parsed.add(line);
            }
        }
        return parsed;
    }

    /**
     * Returns null only for null input or a map without text; every other value produces a line.
     */
    private BanMessageLine parseLine(Object raw) {
        if (raw == null) {
            return null;
        }
        // A non-empty list uses only its first item; an empty list falls through to the legacy
        // case and becomes the text [].
        if (raw instanceof List<?> list && !list.isEmpty()) {
            return parseLine(list.get(0));
        }
        // Map form, e.g. {text: Banned, color: red} gives a red colored line.
        if (raw instanceof Map<?, ?> map) {
            Object textObj = map.get("text");
            if (textObj == null) {
                return null;
            }
            String text = String.valueOf(textObj);
            // If a color key exists, even with a null value, colour is not consulted.
            Object colorValue = map.containsKey("color") ? map.get("color") : map.get("colour");
            String colorStr = colorValue != null ? String.valueOf(colorValue) : null;

            // With no color given and a code anywhere in the text, e.g. {text: &cBanned &lnow},
            // the raw text is kept as a legacy line.
            if (colorStr == null && containsLegacyCode(text)) {
                return BanMessageLine.legacy(text);
            }

            // parseColor returns null only for a blank string, so the text-prefix path below runs
            // only when the color is absent or blank.
            NamedTextColor color = null;
            if (colorStr != null) {
                color = parseColor(colorStr);
            }
            if (color == null) {
                ColorAndText extracted = extractColorFromText(text);
                if (extracted != null) {
                    color = extracted.color();
                    text = extracted.text();
                }
            }
            if (color == null) {
                // Reached when no color came from either the key or the text prefix.
                color = NamedTextColor.GRAY;
            }
            return BanMessageLine.colored(text, color);
        }
        // Plain strings and other scalars, e.g. &cYou are banned, are kept verbatim as legacy
        // lines.
        return BanMessageLine.legacy(String.valueOf(raw));
    }

    /**
     * Writes the defaults as text/color maps, so a fresh file round-trips through parseLine to the
     * same lines.
     */
    private boolean ensureBanMessageDefaults(FileConfiguration config) {
        boolean updated = false;
        if (!config.contains("ban-message.lines")) {
            config.set("ban-message.lines", defaultBanMessageLinesAsMaps());
            updated = true;
        }
        if (!config.contains("ban-message.inventory-cleared-line")) {
            config.set("ban-message.inventory-cleared-line", defaultInventoryClearedLineAsMap());
            updated = true;
        }
        return updated;
    }

    /**
     * Migrates an old ban-reasons.screensharereject entry into screenshare.reject without
     * overwriting keys already there, then fills each remaining gap with a default.
     */
    private boolean ensureScreenshareDefaults(FileConfiguration config) {
        boolean updated = false;
        if (config.contains("ban-reasons.screensharereject")) {
            String base = "ban-reasons.screensharereject";
            if (!config.contains("screenshare.reject.duration")) {
                config.set("screenshare.reject.duration", config.getString(base + ".duration", "perma"));
            }
            if (!config.contains("screenshare.reject.punishmentType")) {
                config.set("screenshare.reject.punishmentType", config.getString(base + ".punishmentType", "ban"));
            }
            if (!config.contains("screenshare.reject.inventoryClear")) {
                config.set("screenshare.reject.inventoryClear", config.getBoolean(base + ".inventoryClear", true));
            }
            if (!config.contains("screenshare.reject.reason")) {
                config.set("screenshare.reject.reason", config.getString(base + ".reason", "User refused to screenshare"));
            }
            if (!config.contains("screenshare.reject.customReason")) {
                config.set("screenshare.reject.customReason", config.getString(base + ".customReason", ""));
            }
            if (!config.contains("screenshare.reject.permission")) {
                config.set("screenshare.reject.permission", config.getString(base + ".permission", "admin"));
            }
            // Setting null deletes the old entry, so later loads skip the migration branch and the
            // reasons loop no longer sees it.
            config.set("ban-reasons.screensharereject", null);
            updated = true;
        }
        if (!config.contains("screenshare.reject.duration")) {
            config.set("screenshare.reject.duration", "perma");
            updated = true;
        }
        if (!config.contains("screenshare.reject.punishmentType")) {
            config.set("screenshare.reject.punishmentType", "ban");
            updated = true;
        }
        if (!config.contains("screenshare.reject.inventoryClear")) {
            config.set("screenshare.reject.inventoryClear", true);
            updated = true;
        }
        if (!config.contains("screenshare.reject.reason")) {
            config.set("screenshare.reject.reason", "User refused to screenshare");
            updated = true;
        }
        if (!config.contains("screenshare.reject.customReason")) {
            config.set("screenshare.reject.customReason", "");
            updated = true;
        }
        if (!config.contains("screenshare.reject.permission")) {
            config.set("screenshare.reject.permission", "admin");
            updated = true;
        }
        if (!config.contains("screenshare.timeout-minutes")) {
            // Uses the field's current value: 5 on the first load, or the last loaded value if the
            // key is later deleted and the config reloaded.
            config.set("screenshare.timeout-minutes", screenshareTimeoutMinutes);
            updated = true;
        }
        if (!config.contains("screenshare.message")) {
            config.set("screenshare.message", screenshareMessage);
            updated = true;
        }
        return updated;
    }

    /**
     * Converts the built-in layout into the map shape written to the config.
     */
    private List<Map<String, Object>> defaultBanMessageLinesAsMaps() {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (BanMessageLine line : DEFAULT_BAN_MESSAGE_LAYOUT) {
            lines.add(banMessageLineToMap(line));
        }
        return lines;
    }

    private Map<String, Object> defaultInventoryClearedLineAsMap() {
        return banMessageLineToMap(DEFAULT_INVENTORY_CLEARED_LINE);
    }

    private Map<String, Object> banMessageLineToMap(BanMessageLine line) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", line.getText());
        if (line.getColor() != null) {
            // NAMES.key yields the lower-case name such as red, which parseColor resolves back
            // through NAMES.value; legacy lines carry no color and get no color entry.
            map.put("color", NamedTextColor.NAMES.key(line.getColor()));
        }
        return map;
    }

    /**
     * The map is a shallow copy: edits to it do not reach this manager, but the PunishmentReason
     * objects are shared.
     */
    public Map<String, PunishmentReason> getBanReasons() {
        return new HashMap<>(reasons);
    }

    public PrisonLocation getPrisonLocation() {
        return prisonLocation;
    }

    /**
     * Writes and saves at once; null removes the whole prison.location section, so the next load
     * also yields null.
     */
    public void setPrisonLocation(PrisonLocation location) {
        this.prisonLocation = location;
        if (location == null) {
            plugin.getConfig().set("prison.location", null);
        } else {
            plugin.getConfig().set("prison.location.world", location.world());
            plugin.getConfig().set("prison.location.x", location.x());
            plugin.getConfig().set("prison.location.y", location.y());
            plugin.getConfig().set("prison.location.z", location.z());
            plugin.getConfig().set("prison.location.yaw", location.yaw());
            plugin.getConfig().set("prison.location.pitch", location.pitch());
        }
        plugin.saveConfig();
    }

    /**
     * Returns a fresh copy each call so callers can change it freely; the empty check falls back
     * to the defaults.
     */
    public List<BanMessageLine> getBanMessageLayout() {
        return banMessageLayout.isEmpty() ? new ArrayList<>(DEFAULT_BAN_MESSAGE_LAYOUT) : new ArrayList<>(banMessageLayout);
    }

    public BanMessageLine getInventoryClearedLine() {
        return inventoryClearedLine != null ? inventoryClearedLine : DEFAULT_INVENTORY_CLEARED_LINE;
    }


    /**
     * One escalation step: the punishment type and its duration string as read from the config.
     */
    public record PunishmentStep(PunishmentType type, String duration) {}

    /**
     * Settings for one reason as parsed from the config; all fields are final, and the steps list
     * is kept as the one passed in.
     */
    public static class PunishmentReason {
        private final String id;
        private final String display;
        private final String customReason;
        private final String duration;
        private final boolean inventoryClear;
        private final String permission;
        private final PunishmentType punishmentType;

        // Scaling fields
        private final String mode;
        private final List<PunishmentStep> fractalSteps;
        private final int linearThreshold;
        private final PunishmentType linearAction;
        private final String linearDuration;

        public PunishmentReason(String id, String display, String reason, String duration, boolean inventoryClear,
                                String permission, PunishmentType punishmentType, String mode,
                                List<PunishmentStep> fractalSteps, int linearThreshold,
                                PunishmentType linearAction, String linearDuration) {
            this.id = id;
            this.display = display;
            this.customReason = reason;
            this.duration = duration;
            this.inventoryClear = inventoryClear;
            this.permission = permission;
            // A null type becomes BAN, so getPunishmentType never returns null.
            this.punishmentType = punishmentType == null ? PunishmentType.BAN : punishmentType;

            this.mode = mode;
            this.fractalSteps = fractalSteps;
            this.linearThreshold = linearThreshold;
            this.linearAction = linearAction;
            this.linearDuration = linearDuration;
        }

        public String getId() { return id; }
        public String getMode() { return mode; }
        public List<PunishmentStep> getFractalSteps() { return fractalSteps; }
        public int getLinearThreshold() { return linearThreshold; }
        public PunishmentType getLinearAction() { return linearAction; }
        public String getLinearDuration() { return linearDuration; }

        public String getDisplay() { return display; }
        public String getCustomReason() { return customReason; }
        /**
         * Prefers a non-empty custom text, e.g. custom empty and display Spam gives Spam.
         */
        public String getMessageReason() {
            return customReason != null && !customReason.isEmpty() ? customReason : display;
        }
        public String getDuration() { return duration; }
        public boolean shouldClearInventory() { return inventoryClear; }
        public String getPermission() { return permission; }
        /**
         * Keywords match without regard to case, e.g. Moderator maps to
         * tartarus.punishments.moderator; any other non-empty value is returned unchanged as a
         * node, and empty or null gives tartarus.punishments.punish.
         */
        public String getFullPermissionNode() {
            if (permission != null && !permission.isEmpty()) {
                // Map permission keywords to full permission nodes
                String permissionNode;
                switch (permission.toLowerCase()) {
                    case "admin":
                        permissionNode = "tartarus.punishments.admin";
                        break;
                    case "moderator":
                        permissionNode = "tartarus.punishments.moderator";
                        break;
                    case "helper":
                        permissionNode = "tartarus.punishments.helper";
                        break;
                    default:
                        permissionNode = permission;
                        break;
                }
                return permissionNode;
            }
            return "tartarus.punishments.punish";
        }
        public PunishmentType getPunishmentType() { return punishmentType; }
    }

    /**
     * A line is either colored, with a NamedTextColor and legacyColored false, or legacy, with a
     * null color and the raw text kept for code-based rendering.
     */
    public static class BanMessageLine {
        private final String text;
        private final NamedTextColor color;
        private final boolean legacyColored;

        private BanMessageLine(String text, NamedTextColor color, boolean legacyColored) {
            this.text = text;
            this.color = color;
            this.legacyColored = legacyColored;
        }

        public static BanMessageLine colored(String text, NamedTextColor color) {
            return new BanMessageLine(text, color, false);
        }

        public static BanMessageLine legacy(String text) {
            return new BanMessageLine(text, null, true);
        }

        public String getText() { return text; }
        public NamedTextColor getColor() { return color; }
        public boolean isLegacyColored() { return legacyColored; }
        /**
         * Whitespace-only text counts as blank, as does null text.
         */
        public boolean isBlank() { return text == null || text.trim().isEmpty(); }
    }

    /**
     * Resolves a legacy code or an adventure color name; unknown input falls back to GRAY, so only
     * null or blank input returns null. For example &C gives RED after lower-casing, dark_red
     * gives DARK_RED, and pink gives GRAY.
     */
    private NamedTextColor parseColor(String colorStr) {
        if (colorStr == null || colorStr.isBlank()) {
            return null;
        }

        String lower = colorStr.toLowerCase().trim();

        // Legacy color codes (&, §)
        if ((lower.startsWith("&") || lower.startsWith("§")) && lower.length() >= 2) {
            // Only the character after the marker is read, so &c and &cextra both give RED;
            // formatting codes such as &l fall through to the name lookup.
            char code = lower.charAt(1);
            switch (code) {
                case '0': return NamedTextColor.BLACK;
                case '1': return NamedTextColor.DARK_BLUE;
                case '2': return NamedTextColor.DARK_GREEN;
                case '3': return NamedTextColor.DARK_AQUA;
                case '4': return NamedTextColor.DARK_RED;
                case '5': return NamedTextColor.DARK_PURPLE;
                case '6': return NamedTextColor.GOLD;
                case '7': return NamedTextColor.GRAY;
                case '8': return NamedTextColor.DARK_GRAY;
                case '9': return NamedTextColor.BLUE;
                case 'a': return NamedTextColor.GREEN;
                case 'b': return NamedTextColor.AQUA;
                case 'c': return NamedTextColor.RED;
                case 'd': return NamedTextColor.LIGHT_PURPLE;
                case 'e': return NamedTextColor.YELLOW;
                case 'f': return NamedTextColor.WHITE;
                default: break;
            }
        }

        // Named colors
        NamedTextColor named = NamedTextColor.NAMES.value(lower);
        if (named != null) {
            return named;
        }

        // Fallback: default gray
        return NamedTextColor.GRAY;
    }

    /**
     * Splits a leading code from the text, e.g. "  &aHello " gives GREEN and Hello; surrounding
     * whitespace is dropped because the text is trimmed first.
     */
    private ColorAndText extractColorFromText(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 2) {
            return null;
        }
        char first = trimmed.charAt(0);
        char second = trimmed.charAt(1);

        if (first == '&' || first == '§') {
            // parseColor does not return null for these two characters, so any marker-led text
            // loses its first two characters here.
            NamedTextColor color = parseColor(String.valueOf(new char[]{first, second}));
            if (color != null) {
                String withoutCode = trimmed.substring(2);
                return new ColorAndText(color, withoutCode);
            }
        }
        return null;
    }

    private record ColorAndText(NamedTextColor color, String text) {}

    /**
     * Scans every position, ignoring case, e.g. Hi &Lthere is true while A & B is false because a
     * space follows the marker.
     */
    private boolean containsLegacyCode(String text) {
        if (text == null || text.length() < 2) {
            return false;
        }
        for (int i = 0; i < text.length() - 1; i++) {
            char marker = text.charAt(i);
            if (marker != '&' && marker != '§') {
                continue;
            }
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (isLegacyCode(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts color codes 0-9 and a-f plus formatting codes k-o and r.
     */
    private boolean isLegacyCode(char code) {
        return (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') || (code >= 'k' && code <= 'o') || code == 'r';
    }

    // Screenshare timeout and message from config
    private int screenshareTimeoutMinutes = 5;
    /**
     * Field initializers run before the constructor body, so these defaults exist when the first
     * loadConfig writes missing screenshare keys.
     */
    private String screenshareMessage = "You have {minutes} minutes to join VC and do a screenshare check with an admin";

    private void loadScreenshareSettings(FileConfiguration config) {
        // Clamped to at least 1, so a configured 0 or negative value becomes 1.
        screenshareTimeoutMinutes = Math.max(1, config.getInt("screenshare.timeout-minutes", screenshareTimeoutMinutes));
        screenshareMessage = config.getString("screenshare.message", screenshareMessage);
    }

    public int getScreenshareTimeoutMinutes() { return screenshareTimeoutMinutes; }
    public String getScreenshareMessage() { return screenshareMessage; }

    /**
     * Always registers the screensharereject reason, with neutral scaling values: default mode, no
     * steps, threshold 0.
     */
    private void loadScreenshareReason(FileConfiguration config) {
        String base = "screenshare.reject";
        String display = config.getString(base + ".reason", "User refused to screenshare");
        String duration = config.getString(base + ".duration", "perma");
        boolean inventoryClear = config.getBoolean(base + ".inventoryClear", true);
        String permission = config.getString(base + ".permission", "admin");
        String customReason = config.getString(base + ".customReason", "");
        String punishmentType = config.getString(base + ".punishmentType", "ban");

        reasons.put("screensharereject", new PunishmentReason(
                "screensharereject",
                display,
                customReason,
                duration,
                inventoryClear,
                permission,
                PunishmentType.fromString(punishmentType),
                "default",
                new ArrayList<>(),
                0,
                PunishmentType.BAN,
                "perma"
        ));
    }
    /**
     * Escalation rule applied across reasons, as read from punishment-scaling.global-linear.
     */
    public record GlobalLinearConfig(boolean enabled, int threshold, PunishmentType action, String duration) {}
    /**
     * Null until the first load; every load sets it.
     */
    private GlobalLinearConfig globalLinearConfig;

    public GlobalLinearConfig getGlobalLinearConfig() { return globalLinearConfig; }

    /**
     * Without the section, the rule is disabled with threshold 5, BAN and perma; with the section,
     * missing keys take those same defaults and enabled defaults to false.
     */
    private void loadGlobalLinearSettings(FileConfiguration config) {
        if (config.contains("punishment-scaling.global-linear")) {
            boolean enabled = config.getBoolean("punishment-scaling.global-linear.enabled", false);
            int threshold = config.getInt("punishment-scaling.global-linear.threshold", 5);
            String actionStr = config.getString("punishment-scaling.global-linear.action", "ban");
            PunishmentType action = PunishmentType.fromString(actionStr);
            String duration = config.getString("punishment-scaling.global-linear.duration", "perma");
            globalLinearConfig = new GlobalLinearConfig(enabled, threshold, action, duration);
        } else {
            globalLinearConfig = new GlobalLinearConfig(false, 5, PunishmentType.BAN, "perma");
        }
    }
}
