/*
 * Joins the configured layout entries into one component, one line per entry, and appends the
 * inventory-cleared line when it is requested and not blank. Each line's text has its placeholders
 * filled first. It is then either parsed for legacy & or § color codes, or rendered as plain text
 * in its configured color, with gray as the default.
 */
package tartarus.punishments.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import tartarus.punishments.config.ConfigManager;

/**
 * Builds a multi-line Component for ban/mute-style messages so that
 * layout is read from config while placeholders are replaced dynamically.
 */
public class BanMessageFormatter {

    private final ConfigManager configManager;
    private final LegacyComponentSerializer legacy;

    public BanMessageFormatter(ConfigManager configManager) {
        this.configManager = configManager;
        this.legacy = LegacyComponentSerializer.legacyAmpersand();
    }

    public Component buildBanMessage(String playerName,
                                     String reasonDisplay,
                                     String duration,
                                     String bannerName,
                                     boolean clearedInventory) {
        List<ConfigManager.BanMessageLine> layout = configManager.getBanMessageLayout();
        ConfigManager.BanMessageLine inventoryLine = configManager.getInventoryClearedLine();

        Component result = Component.empty();

        for (int i = 0; i < layout.size(); i++) {
            ConfigManager.BanMessageLine line = layout.get(i);
            result = result.append(toComponent(line, playerName, reasonDisplay, duration, bannerName));

            // A newline follows every line except the last, and follows the last only when the
            // inventory line will be appended. For example, three layout lines give two newlines,
            // or three newlines plus a fourth line when the inventory was cleared.
            boolean hasMoreLines = i < layout.size() - 1;
            if (hasMoreLines || (clearedInventory && inventoryLine != null && !inventoryLine.isBlank())) {
                result = result.append(Component.newline());
            }
        }

        if (clearedInventory && inventoryLine != null && !inventoryLine.isBlank()) {
            result = result.append(toComponent(inventoryLine, playerName, reasonDisplay, duration, bannerName));
        }

        return result;
    }

    private Component toComponent(ConfigManager.BanMessageLine line,
                                  String playerName,
                                  String reason,
                                  String duration,
                                  String bannerName) {
        // Placeholders are filled before color parsing, so color codes inside substituted values
        // are parsed too.
        String resolved = applyPlaceholders(line.getText(), playerName, reason, duration, bannerName);

        if (line.isLegacyColored()) {
            // Allow both § and & color syntax
            String normalized = resolved.replace('§', '&');
            return legacy.deserialize(normalized);
        }

        return Component.text(resolved, line.getColor() != null ? line.getColor() : NamedTextColor.GRAY);
    }

    private String applyPlaceholders(String template,
                                     String playerName,
                                     String reason,
                                     String duration,
                                     String bannerName) {
        // Each argument must be non-null, because String.replace throws on a null replacement. The
        // replacements run in this order, so a player name that contains {reason} would itself be
        // replaced.
        return template
                .replace("{player}", playerName)
                .replace("{reason}", reason)
                .replace("{duration}", duration)
                .replace("{banner}", bannerName);
    }
}
