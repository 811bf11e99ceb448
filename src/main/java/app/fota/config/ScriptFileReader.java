/*
 * Reads a script file into ScriptEntry objects. The constructor opens the file, load() reads it
 * once and closes it, and getEntries() returns the list, which stays empty until load() runs.
 */
package app.fota.config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptFileReader {
    private FileReader reader;
    private List<ScriptEntry> entries;
    private static String commentPrefix = "&";
    private static String keyValueSeparator = "=";

    public ScriptFileReader(String filePath) {
        try {
            // If the file is missing, reader stays null and load() leaves getEntries() null.
            reader = new FileReader(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        entries = new ArrayList<>();
    }

    public List<ScriptEntry> getEntries() {
        return entries;
    }

    public void load() {
        if (reader == null) {
            entries = null;
            return;
        }
        String line;
        BufferedReader bufferReader = new BufferedReader(reader);

        try {
            while ((line = bufferReader.readLine()) != null) {
                // Only lines starting with '&' are entries. For '&xx1A = FF00' the split on '='
                // gives key '&xx1A', whose first three characters after trimming are dropped to
                // leave address '1A', and data 'FF00'. A value holding a further '=' keeps only
                // its first piece.
                if (line.startsWith(commentPrefix)) {
                    // A matching line with no '=' has no entry[1], and the unchecked exception
                    // this raises is not caught by the IOException handler.
                    String[] entry = line.split(keyValueSeparator);
                    String addressStr = entry[0].trim().substring(3);
                    String dataStr = entry[1].trim();
                    ScriptEntry scriptEntry = new ScriptEntry(addressStr, dataStr);
                    entries.add(scriptEntry);
                }
            }

            bufferReader.close();
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
