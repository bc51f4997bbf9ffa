/*
 * Packs a directory tree into one zip archive and returns that file. It first collects and sorts
 * the files, and only then writes the archive.
 */
package kd.bos.kingscript.openapi.development.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩目录
 */
public class ZipDirectory {

    /**
     * Zips every file under dir into zipName beside dir. Entry names are relative to dir, with '/'
     * separators.
     */
    public static File gen(File dir, String zipName) throws IOException {
        File zipFile = new File(dir.getParentFile(), zipName);
        Path root = dir.toPath();
        List<Path> files;
        // Files.walk keeps directory handles open, so the stream must be closed before the archive
        // is written.
        try (Stream<Path> paths = Files.walk(root)) {
            // Directories are dropped because each entry name already carries its folders, and
            // sorting makes the entry order the same on every run. An empty directory gives an
            // archive with no entries.
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : files) {
                // On Windows a relative path such as order\submit.ts becomes order/submit.ts,
                // which is the separator zip readers expect.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return zipFile;
    }
}
