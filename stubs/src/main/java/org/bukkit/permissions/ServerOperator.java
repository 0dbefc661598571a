// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
