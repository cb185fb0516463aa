/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Options of a file configuration: the header written at the top of the file. */
public class FileConfigurationOptions {
    private List<String> header = List.of();

    protected FileConfigurationOptions() {
    }

    public List<String> getHeader() {
        return header;
    }

    /** Header lines, written as '# line'; a null line is a blank line. */
    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }
}
