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

    /** What the stand-ins received, for the start command to print after the screen. */
    public static void report(java.io.PrintStream out) {
        for (String line : AprsIsServer.packets) out.println("[APRS-IS stand-in] " + line);
    }

    public static void startAll() throws Exception {
        DownloadHost.start();
        UpdateHost.start();
        IdentityApi.start();
        AprsIsServer.start();
        YsfReflector.start();
        P25Reflector.start();
        NxdnReflector.start();
        DmrMaster.start();
        FmoPeer.start();
        RoomServer.start();
        DcsReflector.start();
        XlxMaster.start();
        RadioStream.start();
    }
}
