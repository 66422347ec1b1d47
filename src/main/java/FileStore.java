import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The song-cache folder on the phone's file system (JSR-75). init() finds or makes the folder
 * GH6_DATA/ under rootPath; available tells whether it is usable. The cache only serves
 * downloads, so nothing happens with the network off.
 */
public final class FileStore {

    /** Name of the cache folder under the root. */
    private static final String FOLDER = "GH6_DATA/";

    /** A usable cache folder exists. */
    public static boolean available;

    /** The file system is there, but the folder could not be opened or made. */
    public static boolean failed;

    /** One line telling the cache state, shown on the debug boot screen. */
    public static String statusText = "";

    /**
     * The file URL of the chosen root, such as "file:///e/". Saved in record 0; "" means that the
     * first root is chosen again.
     */
    public static String rootPath = "";

    private FileStore() {
    }

    /**
     * Looks for the cache folder and makes it when it is missing. Without a file system the
     * flags stay clear and nothing is touched.
     */
    public static void init() {
        if (!GameController2.networkEnabled) {
            return;
        }
        available = false;
        failed = false;
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            statusText = "No file system";
            return;
        }
        try {
            openFolder();
        } catch (Throwable error) {
            // IOException, SecurityException, or a missing JSR-75 implementation at run time.
            failed = true;
            rootPath = "";
            statusText = error.toString();
        }
    }

    /**
     * The JSR-75 calls, kept apart so that their classes are needed only when a file system is
     * reported.
     */
    private static void openFolder() throws IOException {
        if (rootPath == null || rootPath.length() == 0) {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (!roots.hasMoreElements()) {
                throw new IOException("No file system root");
            }
            String root = (String) roots.nextElement();
            if (!root.endsWith("/")) {
                root = root + "/";
            }
            rootPath = "file:///" + root;
        }
        String url = rootPath + FOLDER;
        FileConnection folder = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            if (!folder.exists()) {
                folder.mkdir();
            } else if (!folder.isDirectory()) {
                throw new IOException("Not a folder: " + url);
            }
        } finally {
            folder.close();
        }
        available = true;
        statusText = url;
    }
}
