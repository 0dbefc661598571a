// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** An autocomplete request for the option being typed. */
public class JanusAutocomplete {
    private final String focusedOption;
    private final Map<String, Object> options;
    private final Consumer<List<String>> choices;

    public JanusAutocomplete(String focusedOption, Map<String, Object> options, Consumer<List<String>> choices) {
        this.focusedOption = focusedOption;
        this.options = options;
        this.choices = choices;
    }

    public String getFocusedOptionName() {
        return focusedOption;
    }

    public Object getOption(String name) {
        return options.get(name);
    }

    public void replyChoices(List<String> choices) {
        this.choices.accept(choices);
    }
}
