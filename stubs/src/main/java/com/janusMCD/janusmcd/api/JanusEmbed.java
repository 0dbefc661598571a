// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

/** An embed, rendered as text: title, description, then each field. */
public class JanusEmbed {
    private String title = "";
    private String description = "";
    private final StringBuilder fields = new StringBuilder();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(int color) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addField(String name, String value, boolean inline) {
        fields.append('\n').append(name).append(": ").append(value.strip().replace("\n", " | "));
    }

    @Override
    public String toString() {
        return "[embed] " + title + (description.isEmpty() ? "" : "\n" + description) + fields;
    }
}
