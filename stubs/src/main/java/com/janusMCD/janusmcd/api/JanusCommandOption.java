// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

public record JanusCommandOption(String name, String description, boolean required, boolean autocomplete,
        JanusOptionType type) {
    public enum JanusOptionType {
        STRING
    }
}
