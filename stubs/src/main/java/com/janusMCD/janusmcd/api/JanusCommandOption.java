package com.janusMCD.janusmcd.api;

/** Stand-in for the JanusMCD API (a Discord bridge plug-in, not served by any registry here): only what this plug-in and the stand-in use. */
public record JanusCommandOption(String name, String description, boolean required, boolean autocomplete,
        JanusOptionType type) {
    public enum JanusOptionType {
        STRING
    }
}
