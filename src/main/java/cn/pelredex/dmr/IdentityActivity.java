/*
 * Builds a form in code and fills it from Settings2. Three buttons go through ButtonClickListener
 * with modes 1, 2 and 0 for register, restore and close. validateFields checks the inputs. postApi
 * makes the blocking HTTP call and turns failures into exceptions with readable messages.
 * applyServerIdentity saves the result, preferring the server's values over the typed ones.
 */
package cn.pelredex.dmr;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.dmr.ButtonClickListener;
import app.dmr.Settings2;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 身份页：填写呼号、DMR ID、ESSID、NXDN ID、密码与 BM 密码，向身份服务注册或恢复已注册身份，
 * 成功后一次写入各模式（Settings2.saveIdentity）并以 RESULT_OK 返回。
 */
public class IdentityActivity extends Activity {

    /** 身份服务地址，动作名（login / register）接在其后。 */
    public static final String API_BASE = "https://identity.example/api/identity/";

    /**
     * Read to prefill the form and written by applyServerIdentity.
     */
    public Settings2 store;
    public EditText callsignInput;
    public EditText dmrIdInput;
    public EditText essidInput;
    public EditText nxdnIdInput;
    public EditText passwordInput;
    public EditText bmPasswordInput;
    public TextView statusView;
    /** 状态行颜色：忙碌、成功、失败。 */
    public int busyColor = 0xFFF9A825;
    public int successColor = 0xFF2E7D32;
    public int errorColor = 0xFFC62828;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Settings2(this);
        setTitle("身份注册 / 恢复");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(MainActivity.backgroundColor());
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        form.setPadding(pad, pad, pad, pad);
        scroll.addView(form);

        TextView title = label(form, "业余无线电身份");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        label(form, "注册后呼号、DMR ID、ESSID 与 NXDN ID 同时用于各模式。");

        // CAP_CHARACTERS only shifts the keyboard; validation does not uppercase, so mixed case is
        // accepted.
        callsignInput = field(form, "呼号", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, store.getCallsign());
        int dmrId = store.getDmrId();
        // A stored ID of 0 or less shows an empty field rather than 0.
        dmrIdInput = field(form, "DMR ID", InputType.TYPE_CLASS_NUMBER, dmrId > 0 ? String.valueOf(dmrId) : "");
        // ESSID always shows a number, even 0.
        essidInput = field(form, "ESSID（0-99）", InputType.TYPE_CLASS_NUMBER, String.valueOf(store.getEssid()));
        int nxdnId = store.getNxdnId();
        nxdnIdInput = field(form, "NXDN ID（1-65535，可留空）", InputType.TYPE_CLASS_NUMBER, nxdnId > 0 ? String.valueOf(nxdnId) : "");
        passwordInput = field(form, "身份密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, store.getPassword());
        bmPasswordInput = field(form, "BM 热点密码（可留空）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, store.getBmPassword());

        statusView = label(form, "状态: 未提交");
        button(form, "注册并保存", 1);
        button(form, "恢复已注册身份", 2);
        button(form, "关闭", 0);
        setContentView(scroll);
    }

    int dp(int v) {
        // Rounds to whole pixels; for example, 20 dp at density 2.75 gives 55.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    TextView label(LinearLayout form, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(MainActivity.textColor());
        tv.setPadding(0, dp(6), 0, dp(2));
        form.addView(tv);
        return tv;
    }

    EditText field(LinearLayout form, String name, int inputType, String value) {
        label(form, name);
        EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setInputType(inputType);
        et.setText(value == null ? "" : value);
        form.addView(et);
        return et;
    }

    void button(LinearLayout form, String text, int mode) {
        Button b = new Button(this);
        b.setText(text);
        // mode tells ButtonClickListener which of the three buttons was pressed.
        b.setOnClickListener(new ButtonClickListener(this, mode));
        form.addView(b);
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** 检查输入；有问题时在状态行与提示里说明并返回 false。恢复只需呼号与密码。 */
    public boolean validateFields(boolean restore) {
        String problem = null;
        String callsign = textOf(callsignInput);
        String dmrId = textOf(dmrIdInput);
        String nxdnId = textOf(nxdnIdInput);
        // Checks run in order and only the first problem is reported; callsign "AB" fails the 3-10
        // pattern before the password is looked at.
        if (callsign.isEmpty()) problem = "请填写呼号";
        else if (!callsign.matches("[A-Za-z0-9]{3,10}")) problem = "呼号只能是 3-10 位字母或数字";
        else if (textOf(passwordInput).isEmpty()) problem = "请填写身份密码";
        else if (!restore && !dmrId.isEmpty() && (parseNumber(dmrId) <= 0 || parseNumber(dmrId) > 16777215)) problem = "DMR ID 不正确";
        else if (!restore && !nxdnId.isEmpty() && (parseNumber(nxdnId) <= 0 || parseNumber(nxdnId) > 65535)) problem = "NXDN ID 须在 1-65535 之间";
        if (problem == null) return true;
        statusView.setText("状态: " + problem);
        statusView.setTextColor(errorColor);
        toast(problem);
        return false;
    }

    /** 按服务器返回的账号资料保存身份；账号里没有的项沿用填写的值。 */
    public void applyServerIdentity(JSONObject account, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId) {
        // optInt falls back to the typed number when a key is missing or not numeric; strings fall
        // back through stringOf when null or blank. The typed password is always kept.
        store.saveIdentity(stringOf(account, "callsign", callsign), account.optInt("dmrId", dmrId),
                account.optInt("essid", essid), password, stringOf(account, "bmPassword", bmPassword),
                account.optInt("nxdnId", nxdnId));
    }

    static String stringOf(JSONObject o, String key, String fallback) {
        // isNull is true both for a missing key and for an explicit JSON null.
        if (o.isNull(key)) return fallback;
        String v = o.optString(key, "").trim();
        return v.isEmpty() ? fallback : v;
    }

    public static String textOf(EditText input) {
        // Null input or text gives an empty string, so callers can test isEmpty without null
        // checks.
        return input == null || input.getText() == null ? "" : input.getText().toString().trim();
    }

    /** 不是数字时返回 0。 */
    public static int parseNumber(String text) {
        try {
            // Also 0 for null, empty text or values out of int range, such as "3000000000".
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String messageOf(Exception e) {
        String m = e == null ? null : e.getMessage();
        // Falls back to the exception's simple class name when the message is blank, and to fixed
        // text when e is null.
        return m == null || m.trim().isEmpty() ? (e == null ? "未知错误" : e.getClass().getSimpleName()) : m.trim();
    }

    /**
     * 以 JSON 向身份服务的 action 发 POST，返回应答；非 2xx 或应答里 ok 为 false 时，以服务器给的
     * error / message 抛出。在后台线程调用。
     */
    public static JSONObject postApi(String action, JSONObject body) throws Exception {
        // Blocking network I/O; on Android it throws if run on the main thread.
        HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + action).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ARCH-Android");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Error bodies come from getErrorStream, which can be null, hence the check below.
            InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                    text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
                }
            }
            JSONObject reply;
            try {
                // An empty body becomes an empty object, which passes the ok test below because ok
                // defaults to true.
                reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception notJson) {
                // A non-JSON body is an error in its own right only on 2xx; on other statuses the
                // status is reported instead.
                if (status >= 200 && status < 300) throw new Exception("服务器应答格式不正确");
                reply = new JSONObject();
            }
            // Example: 200 with {"ok":false,"error":"taken"} throws "taken"; 500 with no body
            // throws "HTTP 500".
            if (status < 200 || status >= 300 || !reply.optBoolean("ok", true)) {
                // error takes precedence over message; when both are blank, the status code is
                // used.
                String message = stringOf(reply, "error", stringOf(reply, "message", ""));
                throw new Exception(message.isEmpty() ? "HTTP " + status : message);
            }
            return reply;
        } finally {
            // disconnect is called on every path, including the throws above.
            conn.disconnect();
        }
    }
}
