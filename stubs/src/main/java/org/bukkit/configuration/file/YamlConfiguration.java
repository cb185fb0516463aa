/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML (SnakeYAML): block style, 2-space indent, comments kept. */
public class YamlConfiguration extends FileConfiguration {
    private List<String> footer = List.of(); // comments after the last key, kept from load to save

    /** Builds plain Java values (maps, lists, scalars) from a composed node. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructDocument(node);
        }
    }

    private static Yaml yaml(Values values) {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setSplitLines(false);
        dump.setProcessComments(true);
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(true);
        return new Yaml(values == null ? new SafeConstructor(load) : values, new Representer(dump), dump, load);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) {
            out.append(line == null ? "" : line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (out.length() > 0) out.append('\n');
        if (getKeys(false).isEmpty()) return out.toString();
        // Bukkit's own representer writes a ConfigurationSerializable value as a map with an '=='
        // key that names its type, but this plain Representer has no such case.
        Yaml yaml = yaml(null);
        Node node = yaml.represent(plain(this));
        writeComments((MappingNode) node, this);
        node.setEndComments(lines(footer, CommentType.BLOCK));
        StringWriter body = new StringWriter();
        yaml.serialize(node, body);
        return out.append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        Object data;
        // These are plain SafeConstructor values. Bukkit's constructor turns a map holding an '=='
        // key back into a ConfigurationSerializable object, but here such a map stays a map.
        Values values = new Values(new LoaderOptions());
        try {
            node = yaml(values).compose(new StringReader(contents));
            if (node != null && Tag.COMMENT.equals(node.getTag())) node = null; // only comments: empty
            data = node == null ? null : values.of(node);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (node != null && !(node instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String key : getKeys(false)) set(key, null);
        // The footer lives only in this field, not in options() as in Bukkit. The header in
        // options() is left untouched, while Bukkit fills it on load from the comments above the
        // first key.
        footer = node == null || node.getEndComments() == null ? List.of() : lines(node.getEndComments());
        if (node == null) return;
        ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
        readComments((MappingNode) node, this);
    }

    /** The section as nested LinkedHashMaps, for dumping. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection c ? plain(c) : v));
        return out;
    }

    private static void readComments(MappingNode node, ConfigurationSection section) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode key)) continue;
            Node value = t.getValueNode();
            section.setComments(key.getValue(), lines(key.getBlockComments()));
            section.setInlineComments(key.getValue(), lines(value instanceof ScalarNode ? value.getInLineComments() : key.getInLineComments()));
            if (value instanceof MappingNode m && section.get(key.getValue()) instanceof ConfigurationSection c) readComments(m, c);
        }
    }

    private static void writeComments(MappingNode node, ConfigurationSection section) {
        for (NodeTuple t : node.getValue()) {
            Node key = t.getKeyNode(), value = t.getValueNode();
            String name = ((ScalarNode) key).getValue();
            key.setBlockComments(lines(section.getComments(name), CommentType.BLOCK));
            List<CommentLine> in = lines(section.getInlineComments(name), CommentType.IN_LINE);
            if (in != null) (value instanceof ScalarNode ? value : key).setInLineComments(in);
            if (value instanceof MappingNode m && section.get(name) instanceof ConfigurationSection c) writeComments(m, c);
        }
    }

    /** Comment lines as text without the '# ' (blank line: null). */
    private static List<String> lines(List<CommentLine> comments) {
        if (comments == null) return null;
        List<String> out = new ArrayList<>();
        for (CommentLine c : comments) {
            String v = c.getValue();
            out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
        }
        return out;
    }

    private static List<CommentLine> lines(List<String> text, CommentType type) {
        if (text.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String line : text) {
            out.add(new CommentLine(null, null, line == null ? "" : line.isEmpty() ? "" : " " + line,
                    line == null ? CommentType.BLANK_LINE : type));
        }
        return out;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
