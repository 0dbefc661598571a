/*
 * Lists the punishment kinds; fromString trims and upper-cases its input, and returns BAN for null
 * or unknown text.
 */
package tartarus.punishments.model;

public enum PunishmentType {
    BAN,
    MUTE,
    PRISON,
    SHADOW_MUTE,
    SHADOW_BAN;

    public static PunishmentType fromString(String value) {
        if (value == null) {
            return BAN;
        }
        try {
            return PunishmentType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return BAN;
        }
    }
}
