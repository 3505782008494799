package standin;

import android.content.Context;
import android.content.SharedPreferences;

import app.dmr.ConfigUtils;
import app.dmr.P25Util;
import app.dmr.ServerList;

/**
 * For the start command: writes the app's "arch" preferences that point YSF, P25 and NXDN at the
 * stand-in reflectors on 127.0.0.1 (42000, 41000, 41400): the server lists as the downloader caches
 * them (ysf/p25/nxdnServersJson), installed the way a download installs them, the chosen rows, and
 * a callsign and NXDN ID when none is set.
 */
public final class ModeLinks {

    public static void pointAtStandIns(Context context) {
        String ysf = "[{\"id\":\"CN-46002\",\"name\":\"CN-46002 / 本机 YSF 反射器\",\"host\":\"127.0.0.1\",\"port\":" + YsfReflector.PORT + "}]";
        String p25 = "[{\"id\":\"P25-46002\",\"name\":\"P25-46002 / 本机 P25 反射器\",\"host\":\"127.0.0.1\",\"port\":" + P25Reflector.PORT + "}]";
        String nxdn = "[{\"id\":\"NXDN-46002\",\"name\":\"NXDN-46002 / 本机 NXDN 反射器\",\"host\":\"127.0.0.1\",\"port\":" + NxdnReflector.PORT + "}]";
        SharedPreferences p = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit()
                .putString("ysfServersJson", ysf).putString("p25ServersJson", p25).putString("nxdnServersJson", nxdn)
                .putString("ysfServer", "CN-46002").putString("p25Server", "P25-46002").putString("nxdnServer", "NXDN-46002");
        for (String key : new String[] {"ysfCallsign", "p25Callsign", "nxdnCallsign"}) {
            if (p.getString(key, "").trim().isEmpty() && p.getString("callsign", "").trim().isEmpty()) e.putString(key, "BG7ARC");
        }
        if (!p.contains("nxdnId")) e.putString("nxdnId", "4321");
        e.commit();
        ConfigUtils.servers = ConfigUtils.parseServerList(ysf);
        P25Util.servers = P25Util.parseServerList(p25);
        ServerList.defaultServers = ServerList.parseServerJson(nxdn);
    }
}
