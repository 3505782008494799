/*
 * Holds the in-memory server table and turns downloaded JSON into replacement tables. Each row is
 * a four-element String array of id, display name, host and port, with the port kept as text. The
 * table starts as the built-in list, and the downloader assigns the result of parseServers to
 * servers as a whole new array. findServerById looks rows up by their first element and falls back
 * to the first row. A fixed array of SdrPreset values sits alongside.
 */
package app.dmr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public abstract class ServerDirectory {
	/**
	 * Volatile so that an array assigned on a download thread is seen by readers on other threads.
	 * The port column is a decimal string, 62031 in every built-in row.
	 */
	public static volatile String[][] servers = new String[][] {
        {"4602", "4602 中国", "4602.master.brandmeister.network", "62031"},
        {"4501", "4501 韩国", "4501.master.brandmeister.network", "62031"},
        {"2001", "2001 Europe HAMNET", "44.148.230.201", "62031"},
        {"2022", "2022 Greece", "2022.master.brandmeister.network", "62031"},
        {"2041", "2041 Netherlands", "2041.master.brandmeister.network", "62031"},
        {"2061", "2061 Belgium", "2061.master.brandmeister.network", "62031"},
        {"2081", "2081 France", "2081.master.brandmeister.network", "62031"},
        {"2082", "2082 France", "2082.master.brandmeister.network", "62031"},
        {"2141", "2141 Spain", "2141.master.brandmeister.network", "62031"},
        {"2162", "2162 Hungary", "2162.master.brandmeister.network", "62031"},
        {"2222", "2222 Italy", "2222.master.brandmeister.network", "62031"},
        {"2262", "2262 Romania", "2262.master.brandmeister.network", "62031"},
        {"2282", "2282 Switzerland", "2282.master.brandmeister.network", "62031"},
        {"2302", "2302 Czech", "2302.master.brandmeister.network", "62031"},
        {"2322", "2322 Austria", "2322.master.brandmeister.network", "62031"},
        {"2341", "2341 United Kingdom", "2341.master.brandmeister.network", "62031"},
        {"2382", "2382 Denmark", "2382.master.brandmeister.network", "62031"},
        {"2402", "2402 Sweden", "2402.master.brandmeister.network", "62031"},
        {"2421", "2421 Norway", "2421.master.brandmeister.network", "62031"},
        {"2441", "2441 Finland", "2441.master.brandmeister.network", "62031"},
        {"2502", "2502 Russia", "2502.master.brandmeister.network", "62031"},
        {"2503", "2503 Russia", "2503.master.brandmeister.network", "62031"}, 
        {"2602", "2602 Poland", "2602.master.brandmeister.network", "62031"},
        {"2621", "2621 Germany", "2621.master.brandmeister.network", "62031"},
        {"2622", "2622 Germany", "2622.master.brandmeister.network", "62031"},
        {"2682", "2682 Portugal", "2682.master.brandmeister.network", "62031"},
        {"2721", "2721 Ireland", "2721.master.brandmeister.network", "62031"},
        {"2841", "2841 Bulgaria", "2841.master.brandmeister.network", "62031"},
        {"2931", "2931 Slovenia", "2931.master.brandmeister.network", "62031"},
        {"3021", "3021 Canada", "3021.master.brandmeister.network", "62031"},
        {"3102", "3102 United States", "3102.master.brandmeister.network", "62031"},
        {"3103", "3103 United States", "3103.master.brandmeister.network", "62031"},
        {"3104", "3104 United States", "3104.master.brandmeister.network", "62031"},
        {"3341", "3341 Mexico", "3341.master.brandmeister.network", "62031"},
        {"4251", "4251 Israel", "4251.master.brandmeister.network", "62031"},
        {"5021", "5021 Malaysia", "5021.master.brandmeister.network", "62031"},
        {"5051", "5051 Australia", "5051.master.brandmeister.network", "62031"},
        {"5151", "5151 Philippines", "5151.master.brandmeister.network", "62031"},
        {"6551", "6551 South Africa", "6551.master.brandmeister.network", "62031"},
        {"7242", "7242 Brazil", "7242.master.brandmeister.network", "62031"},
        {"7301", "7301 Chile", "7301.master.brandmeister.network", "62031"},
        {"2551", "2551 Ukraine", "23.111.17.39", "62031"}
    };
    /**
     * Fixed presets, each built from two labels and an address; nothing in this class reads them.
     */
    public static final SdrPreset[] presets = new SdrPreset[]
    {
        new SdrPreset("香港・20m", "14.270 USB｜Waterfall Bay", "http://sdr-hk.example:8073/?f=14270usb"),
        new SdrPreset("东京・40m", "7.050 LSB｜江户川 KiwiSDR", "http://21344.proxy.kiwisdr.com/?f=7050lsb"),
        new SdrPreset("东京・20m", "14.270 USB｜江户川 KiwiSDR", "http://21344.proxy.kiwisdr.com/?f=14270usb"),
        new SdrPreset("札幌・40m", "7.050 LSB｜北海道 KiwiSDR", "http://sdr-north.example:8073/?f=7050lsb")
    };

    /**
     * Matches the first column with equals, so ids compare exactly and case-sensitively. A null id
     * or an unknown id returns the first row instead of null. That fallback throws if the table is
     * empty, and the downloader only assigns non-empty results.
     */
    public static String[] findServerById(String id) {
        if (id != null) {
            for (String[] item : servers) {
                if (item[0].equals(id)) {
                    return item;
                }
            }
        }
        return servers[0];
    }

    /**
     * Returns null for null, blank or unparsable input, for a root that is not a JsonArray, and when no
     * element is usable. Callers treat null as "keep the current list".
     */
    public static String[][] parseServers(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!(root instanceof JsonArray)) {
                return null;
            }
            // Rows collect in a raw list and are copied into a String[][] at the end.
            ArrayList list = new ArrayList();
            for (JsonElement element : root.getAsJsonArray()) {
                // Elements that are not JsonObject are skipped without failing the whole list.
                if (element instanceof JsonObject) {
                    JsonObject entry = element.getAsJsonObject();
                    
                    // A missing field becomes empty and fails the check below. A field that is
                    // present but not a JSON primitive makes getAsString throw, and the catch at
                    // the end then discards the whole list, not just this entry.
                    String id = entry.has("id") ? entry.get("id").getAsString().trim() : "";
                    String name = entry.has("name") ? entry.get("name").getAsString().trim() : "";
					String host = entry.has("host") ? entry.get("host").getAsString().trim() : "";
                    // A missing port defaults to 62031. A port that is not numeric makes getAsInt
                    // throw, which also discards the whole list.
                    int port = entry.has("port") ? entry.get("port").getAsInt() : 62031; 
                    
                    // Example: {"id":"2341","name":"UK","host":"h"} becomes
                    // {"2341","UK","h","62031"}. A port of 0 or 70000, or an id, name or host that
                    // is blank after trimming, drops only that entry.
                    if (!id.isEmpty() && !name.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535) {
                        list.add(new String[]{id, name, host, String.valueOf(port)});
                    }
                }
            }
            if (list.isEmpty()) {
                return null;
            }
            // Row order comes from IndexedComparator constructed with 13; its ordering rule lives
            // in that class.
            list.sort(new IndexedComparator(13));
            return (String[][]) list.toArray(new String[0][]);
        }
		catch (Throwable t) {
            // Because Throwable is caught, the getAsString and getAsInt failures above also end
            // here, so a list with one malformed field leaves the current table unchanged.
            return null;
        }
    }
}
