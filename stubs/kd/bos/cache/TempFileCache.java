// Stand-in of the platform API: the temp file cache, here a new folder under java.io.tmpdir per file.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            File file = new File(Files.createTempDirectory("tempfile").toFile(), name);
            Files.copy(in, file.toPath());
            return file.toURI().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
