package online.brameza.local;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

// Hosts the bundled page in a WebView and hands its calls on to ReceiptPrinter.
public class MainActivity extends Activity {
    WebView web;
    ReceiptPrinter pr;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        pr = new ReceiptPrinter(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Printer");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    interface Job { void run() throws Exception; }

    // Runs a print job off the main thread, inside withUsbPermission unless the mode is "net".
    // A denial runs the job too, so sendUsb's own no_printer or no_permission reaches the page.
    void job(final Job j) {
        final Runnable go = () -> new Thread(() -> {
            String r = "";
            try { j.run(); } catch (Exception e) {
                r = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String js = "done(" + JSONObject.quote(r) + ")";
            runOnUiThread(() -> web.evaluateJavascript(js, null));
        }).start();
        if ("net".equals(pr.settings().optString("mode"))) go.run();
        else pr.withUsbPermission(go, go);
    }

    // The page's window.Printer.
    class Bridge {
        @JavascriptInterface public String settings() { return pr.settings().toString(); }
        @JavascriptInterface public String usbPrinters() { return pr.usbPrinters().toString(); }
        @JavascriptInterface public boolean direct() { return pr.direct(); }
        @JavascriptInterface public int dots() { return pr.dots(); }

        // "" once saved, else why not.
        @JavascriptInterface public String save(String json) {
            try { pr.save(json); return ""; } catch (Exception e) { return e.getMessage(); }
        }

        // png is a data URL (data:image/png;base64,...).
        @JavascriptInterface public void print(final String png, final boolean kick) {
            job(() -> {
                byte[] b = Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                pr.send(ReceiptPrinter.trim(bm), kick);
            });
        }

        @JavascriptInterface public void kickDrawer() { job(pr::kickDrawer); }
    }
}
