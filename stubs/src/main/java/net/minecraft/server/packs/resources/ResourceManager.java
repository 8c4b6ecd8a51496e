/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Files under {@code <data|assets>/<namespace>/...} on the classpath, from folders and jars. An id
 * is {@code namespace:path}; where two classpath entries hold the same id, the first one wins.
 */
public final class ResourceManager {
    private final String root;
    private final ClassLoader loader = ResourceManager.class.getClassLoader();

    public ResourceManager(PackType type) {
        this.root = type.getDirectory();
    }

    /** Every file below {@code <namespace>/<prefix>/} in any namespace whose id passes the filter, sorted by id. */
    public Map<Identifier, Resource> listResources(String prefix, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            // Files are found only in classpath folders and jars that hold the data or assets
            // folder, through this class's own loader. Minecraft's manager reads the enabled
            // resource packs and data packs instead, so a pack outside the classpath is never seen
            // here.
            for (URL base : Collections.list(loader.getResources(root))) {
                if (base.getProtocol().equals("jar")) {
                    listJar(base, prefix, filter, found);
                } else {
                    listFolder(Path.of(base.toURI()), prefix, filter, found);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    private void listFolder(Path base, String prefix, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                Path folder = namespace.resolve(prefix);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        Identifier id = accepted(namespace.getFileName() + ":" + namespace.relativize(file).toString().replace('\\', '/'), filter);
                        if (id != null) found.putIfAbsent(id, new Resource(file.toUri().toURL()));
                    }
                }
            }
        }
    }

    private void listJar(URL base, String prefix, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        JarURLConnection connection = (JarURLConnection) base.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(root + "/")) continue;
                String rest = name.substring(root.length() + 1);
                int slash = rest.indexOf('/');
                if (slash <= 0 || !rest.startsWith(prefix + "/", slash + 1)) continue;
                Identifier id = accepted(rest.substring(0, slash) + ":" + rest.substring(slash + 1), filter);
                if (id != null) found.putIfAbsent(id, new Resource(URI.create("jar:" + connection.getJarFileURL() + "!/" + name).toURL()));
            }
        }
    }

    private static Identifier accepted(String text, Predicate<Identifier> filter) {
        Identifier id = Identifier.tryParse(text);
        return id != null && filter.test(id) ? id : null;
    }
}
