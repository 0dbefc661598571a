// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

import java.util.ArrayList;
import java.util.List;

/** A slash command with its options. */
public record JanusCommand(String name, String description, String requiredPermission, List<JanusCommandOption> options) {
    public static Builder builder(String name, String description) {
        return new Builder(name, description);
    }

    public static class Builder {
        private final String name;
        private final String description;
        private String requiredPermission;
        private final List<JanusCommandOption> options = new ArrayList<>();

        private Builder(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public Builder setRequiredPermission(String permission) {
            this.requiredPermission = permission;
            return this;
        }

        public Builder addOption(String name, String description, boolean required, boolean autocomplete,
                JanusCommandOption.JanusOptionType type) {
            options.add(new JanusCommandOption(name, description, required, autocomplete, type));
            return this;
        }

        public Builder addOption(String name, String description, boolean required,
                JanusCommandOption.JanusOptionType type) {
            return addOption(name, description, required, false, type);
        }

        public JanusCommand build() {
            return new JanusCommand(name, description, requiredPermission, List.copyOf(options));
        }
    }
}
