/*
 * Reader helpers.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IoUtils {
    public static List<String> readLines(BufferedReader reader) throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        // Reads until the end of the stream and drops line endings, giving an empty list for empty
        // input. The reader is not closed here.
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /** Closes the stream, ignoring a failure. */
    public static void closeQuietly(java.io.Closeable closeable) {
        try {
            // Only an IOException is swallowed; a null argument still throws.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
