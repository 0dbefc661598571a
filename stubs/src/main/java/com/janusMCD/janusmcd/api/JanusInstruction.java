// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

import java.util.Map;
import java.util.function.Consumer;

/** One use of a slash command: its options, who used it, and the replies sent back. */
public class JanusInstruction {
    private final String senderName;
    private final Map<String, Object> options;
    private final Consumer<String> replies;

    public JanusInstruction(String senderName, Map<String, Object> options, Consumer<String> replies) {
        this.senderName = senderName;
        this.options = options;
        this.replies = replies;
    }

    /** A deferred interaction may be answered later; the stand-in takes replies at any time. */
    public void defer(boolean ephemeral) {
    }

    public Object getOption(String name) {
        return options.get(name);
    }

    public String getSenderName() {
        return senderName;
    }

    public void reply(String message) {
        replies.accept(message);
    }

    public void reply(JanusEmbed embed) {
        replies.accept(embed.toString());
    }
}
