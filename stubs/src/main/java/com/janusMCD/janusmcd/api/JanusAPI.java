// Stand-in for the JanusMCD API (a Discord bridge plug-in), which no registry here serves: only what this plug-in and the stand-in use.
package com.janusMCD.janusmcd.api;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The service that JanusMCD registers in the ServicesManager. */
public interface JanusAPI {
    void registerCommand(JanusCommand command, Consumer<JanusInstruction> handler,
            Consumer<JanusAutocomplete> autocomplete);

    void registerBanChecker(Predicate<UUID> banChecker);
}
