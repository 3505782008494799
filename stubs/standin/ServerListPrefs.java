package standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Start-command setup for the server lists: writes the lists that the download host serves
 * (stubs/www/files.example/downloads/hotspot/data/*.json, all on 127.0.0.1) into the app's "arch"
 * preferences under the keys the app caches its downloads in, as an earlier run would have left
 * them. So the very first start already names 127.0.0.1 and never the built-in addresses; the
 * downloads at start then refresh them.
 */
public final class ServerListPrefs {

    public static void seed(Context context) throws IOException {
        File dir = new File(StandIns.dir(), "www/files.example/downloads/hotspot/data");
        SharedPreferences.Editor e = context.getSharedPreferences("arch", Context.MODE_PRIVATE).edit();
        String[][] files = {{"dmrServersJson", "dmr-servers.json"}, {"dstarServersJsonV2", "dstar-servers.json"},
                {"nxdnServersJson", "nxdn-servers.json"}, {"p25ServersJson", "p25-servers.json"}, {"ysfServersJson", "ysf-servers.json"}};
        for (String[] f : files) {
            e.putString(f[0], new String(Files.readAllBytes(new File(dir, f[1]).toPath()), StandardCharsets.UTF_8));
        }
        e.commit();
    }
}
