/*
 * Exposes a file's contents as a DataSource, opening a new FileInputStream on each getInputStream
 * call. The caller must close each stream.
 */
package app.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileSource extends DataSource {

    private File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(this.file);
        } catch (Throwable keepPropagating) {
            throw app.stream.FileSource.sneakyThrow(keepPropagating);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // rethrows checked exceptions without declaring them
        throw (T) throwable;
    }

}
