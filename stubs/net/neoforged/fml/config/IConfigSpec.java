// Stand-in for NeoForge's IConfigSpec (the host is not available here): a config spec that can be
// read from and written to its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing defaults for absent or invalid values) and keeps it for later saves. */
    void load(Path file);
}
