package tartarus.punishments.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads durations such as 30s, 10m, 1h or 7d into milliseconds. "perma" is permanent and gives
 * Long.MAX_VALUE, the value the rest of the plugin treats as never ending.
 */
public final class DurationParser {
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");

    private DurationParser() {
    }

    public static long parseDurationMillis(String input) {
        if (input != null && input.trim().equalsIgnoreCase("perma")) {
            return Long.MAX_VALUE;
        }
        Matcher matcher = DURATION.matcher(input == null ? "" : input.trim().toLowerCase());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("'" + input + "' is not a number with s, m, h or d, nor perma");
        }
        long amount = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "s" -> amount * 1000L;
            case "m" -> amount * 60_000L;
            case "h" -> amount * 3_600_000L;
            default -> amount * 86_400_000L;
        };
    }
}
