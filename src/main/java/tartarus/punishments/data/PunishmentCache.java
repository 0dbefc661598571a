/*
 * Keeps an in-memory copy of active punishments, one record per player per punishment type, and of
 * IP bans keyed by address string. Both are held in concurrent maps so callers on different
 * threads can read and write them. A record whose expiresAt is positive and already past is
 * dropped when it is looked up, so expiry needs no background task. An expiresAt of zero or below
 * never expires here. A player's inner map is removed once it empties, so only players with a
 * cached record keep an entry.
 */
package tartarus.punishments.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tartarus.punishments.model.PunishmentType;

public class PunishmentCache {
    /**
     * Outer map keyed by player, inner map keyed by type; caching a second record of the same type
     * replaces the first.
     */
    private final Map<UUID, Map<PunishmentType, DatabaseManager.PunishmentRecord>> activePunishments = new ConcurrentHashMap<>();
    private final Map<String, DatabaseManager.IpBanRecord> ipBans = new ConcurrentHashMap<>();

    public void cachePunishment(UUID playerId, DatabaseManager.PunishmentRecord record) {
        if (record == null)
            return;
        // computeIfAbsent creates the player's inner map atomically on first use, so two threads
        // caching for a new player at once share one inner map.
        activePunishments.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                .put(record.punishmentType(), record);
    }

    public void removePunishment(UUID playerId, PunishmentType type) {
        Map<PunishmentType, DatabaseManager.PunishmentRecord> playerMap = activePunishments.get(playerId);
        if (playerMap != null) {
            playerMap.remove(type);
            if (playerMap.isEmpty()) {
                activePunishments.remove(playerId);
            }
        }
    }

    public void invalidate(UUID playerId) {
        activePunishments.remove(playerId);
    }

    public DatabaseManager.PunishmentRecord getPunishment(UUID playerId, PunishmentType type) {
        Map<PunishmentType, DatabaseManager.PunishmentRecord> playerMap = activePunishments.get(playerId);
        if (playerMap == null)
            return null;

        DatabaseManager.PunishmentRecord record = playerMap.get(type);
        if (record != null) {
            // Example: expiresAt 1000 checked at time 2000 is expired, so it is evicted and null
            // is returned; expiresAt 0 is returned at any time.
            if (record.expiresAt() > 0 && record.expiresAt() < System.currentTimeMillis()) {
                playerMap.remove(type);
                if (playerMap.isEmpty())
                    activePunishments.remove(playerId);
                return null;
            }
        }
        return record;
    }

    public void clear() {
        activePunishments.clear();
        ipBans.clear();
    }

    public void cacheIpBan(String ip, DatabaseManager.IpBanRecord record) {
        if (ip != null && record != null) {
            ipBans.put(ip, record);
        }
    }

    public void removeIpBan(String ip) {
        if (ip != null) {
            ipBans.remove(ip);
        }
    }

    public DatabaseManager.IpBanRecord getIpBan(String ip) {
        if (ip == null)
            return null;
        DatabaseManager.IpBanRecord record = ipBans.get(ip);
        if (record != null) {
            if (record.expiresAt() > 0 && record.expiresAt() < System.currentTimeMillis()) {
                ipBans.remove(ip);
                return null;
            }
        }
        return record;
    }
}
