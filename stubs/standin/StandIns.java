package standin;

import java.io.File;

/**
 * Starts the stand-in servers of stubs/ on loopback, for the start command and the tests.
 * Each stand-in starts once per process.
 */
public final class StandIns {

    /** The stubs/ folder: -Darch.stubs, else ./stubs (Maven runs from the project root). */
    public static File dir() {
        return new File(System.getProperty("arch.stubs", "stubs")).getAbsoluteFile();
    }

    public static void startAll() throws Exception {
        DownloadHost.start();
        RadioStream.start();
    }
}
