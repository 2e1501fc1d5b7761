/*
 * Collects the matching lines of a configuration file as a one-column Result under colid, sorted
 * unless dontSort is set.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * The lines of CONF_DIR/cfg that start with prefix.
 */
public class ConfigFileResult extends Result
{
    public ConfigFileResult(String colid, String cfg, String prefix, boolean dontSort, boolean caseInsensitive) throws IOException {
        m_colid = colid;
        Path file = Path.of(IMEnvBase.getEnv("CONF_DIR"), cfg);
        // A missing file gives an empty result, not an error.
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            // Only the first prefix.length() characters are compared, ignoring case when asked; an
            // empty prefix matches every line.
            if (line.regionMatches(caseInsensitive, 0, prefix, 0, prefix.length())) {
                m_values.add(line);
            }
        }
        if (!dontSort) Collections.sort(m_values);
    }
}
