/*
 * Stores printer settings and sends receipt bitmaps or a bare drawer kick to a thermal printer as
 * ESC/POS bytes. The saved mode decides the route: "net" goes to sendNet, and anything else in
 * send and kickDrawer goes to sendUsb. Both backends receive the same job built by escpos. For
 * USB, callers should run the print inside withUsbPermission, because sendUsb throws
 * "no_permission" instead of asking. The chosen device is found again on every call by matching
 * the saved key against the devices attached right now.
 */
package online.brameza.local;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

// Native ESC/POS printing. Two backends share one byte format:
//   - USB thermal printers, claimed through UsbManager bulk endpoints.
//   - Network/LAN: TCP socket to the printer's raw port (9100 unless
//     a port is configured).
final class ReceiptPrinter {
    /**
     * The same action string is used for the permission PendingIntent and for the receiver filter,
     * so the grant broadcast reaches only the receiver made in withUsbPermission.
     */
    static final String ACTION_USB = "online.brameza.local.USB_PERMISSION";
    private final Context ctx;
    private final SharedPreferences prefs;

    ReceiptPrinter(Context c) {
        // The application context is kept so that the receivers registered later are not tied to a
        // short-lived caller.
        ctx = c.getApplicationContext();
        prefs = c.getSharedPreferences("printer", Context.MODE_PRIVATE);
    }

    // ---- settings ----
    JSONObject settings() {
        // Defaults are filled in for keys that were never saved, so a fresh install reports mode
        // "system", width 80, cut on and drawer off.
        JSONObject o = new JSONObject();
        try {
            o.put("mode", prefs.getString("mode", "system")); // system|usb|net
            o.put("usb", prefs.getString("usb", ""));    // VID:PID of chosen USB printer
            o.put("ip", prefs.getString("ip", ""));      // net: host or host:port
            o.put("width", prefs.getInt("width", 80));   // 58 | 80 paper width
            o.put("cut", prefs.getBoolean("cut", true));
            o.put("drawer", prefs.getBoolean("drawer", false));
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Throws on malformed JSON or a bad ip, and in either case nothing is written.
     */
    void save(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String mode = o.optString("mode", "system");
        // Any unknown mode falls back to "system", which makes direct() return false.
        if (!mode.equals("usb") && !mode.equals("net")) mode = "system";
        // Validate the net target shape so a typo can't be stored.
        String ip = o.optString("ip", "").trim();
        if (!ip.isEmpty() && !ip.matches("[0-9A-Za-z.\\-]{1,64}(:\\d{1,5})?")) {
            throw new Exception("ip");
        }
        prefs.edit()
            .putString("mode", mode)
            .putString("usb", o.optString("usb", "").replaceAll("[^0-9:]", ""))
            .putString("ip", ip)
            .putInt("width", o.optInt("width", 80) == 58 ? 58 : 80)
            .putBoolean("cut", o.optBoolean("cut", true))
            .putBoolean("drawer", o.optBoolean("drawer", false))
            .apply();
    }

    boolean direct() {
        String m = prefs.getString("mode", "system");
        return m.equals("usb") || m.equals("net");
    }

    // Printable width in raster dots for the configured paper.
    int dots() {
        // Returns 384 dots for 58 mm paper and 576 for everything else.
        return prefs.getInt("width", 80) == 58 ? 384 : 576;
    }

    // ---- device discovery ----
    private UsbManager usb() {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    private static UsbEndpoint bulkOut(UsbInterface i) {
        // Returns the first bulk OUT endpoint in interface order, or null if the interface has
        // none. An interface that returns null is skipped by printIface.
        for (int e = 0; e < i.getEndpointCount(); e++) {
            UsbEndpoint ep = i.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    // The interface we talk to: a printer-class interface when present,
    // else any interface exposing a bulk-out endpoint.
    private static UsbInterface printIface(UsbDevice d) {
        UsbInterface fallback = null;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            if (bulkOut(iface) == null) continue;
            // A printer-class interface wins as soon as it is seen. Otherwise the first bulk-out
            // interface in order is kept as the fallback.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return iface;
            if (fallback == null) fallback = iface;
        }
        return fallback;
    }

    static String key(UsbDevice d) {
        // Vendor and product IDs in decimal, so two identical printers get the same key.
        return d.getVendorId() + ":" + d.getProductId();
    }

    JSONArray usbPrinters() {
        JSONArray out = new JSONArray();
        for (UsbDevice d : usb().getDeviceList().values()) {
            // Devices without any bulk-out interface are never listed.
            UsbInterface pi = printIface(d);
            if (pi == null) continue;
            try {
                JSONObject o = new JSONObject();
                String name = null;
                // The name getters are wrapped because they can throw on some devices when
                // permission has not been granted. A failure just leaves the name null.
                try { name = d.getProductName(); } catch (Exception ignored) {}
                try {
                    if (d.getManufacturerName() != null) {
                        name = d.getManufacturerName() + " " + (name == null ? "" : name);
                    }
                } catch (Exception ignored) {}
                o.put("key", key(d));
                // Blank names become "USB " plus the key, for example "USB 1208:514".
                o.put("name", name == null || name.trim().isEmpty()
                    ? "USB " + key(d) : name.trim());
                o.put("printer", pi.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER);
                o.put("allowed", usb().hasPermission(d));
                out.put(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    private UsbDevice chosenUsb() {
        String want = prefs.getString("usb", "");
        UsbDevice guess = null;
        for (UsbDevice d : usb().getDeviceList().values()) {
            UsbInterface pi = printIface(d);
            if (pi == null) continue; // only devices with a bulk-out interface
            // A saved key that matches wins at once, even over a printer-class device seen
            // earlier.
            if (key(d).equals(want)) return d;
            // No saved choice: the last printer-class device found,
            // else the first usable device.
            if (guess == null
                || pi.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                guess = d;
            }
        }
        // If a key is saved but that device is absent, null is returned instead of a guess. Send
        // then fails with "no_printer".
        return want.isEmpty() ? guess : null;
    }

    // ---- permission ----
    void withUsbPermission(final Runnable then, final Runnable denied) {
        // The device is chosen here and chosen again in sendUsb, so a device swapped in between is
        // looked up afresh.
        final UsbDevice d = chosenUsb();
        if (d == null) { denied.run(); return; }
        if (usb().hasPermission(d)) { then.run(); return; }
        Intent it = new Intent(ACTION_USB).setPackage(ctx.getPackageName());
        // From API 31 a PendingIntent must state its mutability. Mutable lets UsbManager add
        // EXTRA_PERMISSION_GRANTED to the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, it, flags);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                // The receiver unregisters itself on the first broadcast, so each request runs
                // then or denied only once.
                try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                if (in.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    then.run();
                } else denied.run();
            }
        };
        // From API 33 a runtime receiver must be marked exported or not. Not exported keeps it to
        // this package's own broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(r, new IntentFilter(ACTION_USB), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(r, new IntentFilter(ACTION_USB));
        }
        usb().requestPermission(d, pi);
    }

    // ---- printing ----
    void send(Bitmap r, boolean kick) throws Exception {
        // The caller's kick flag is OR-ed with the saved drawer setting, so the drawer opens when
        // either one is true.
        boolean doKick = kick || prefs.getBoolean("drawer", false);
        byte[] job = escpos(r, doKick, prefs.getBoolean("cut", true));
        if ("net".equals(prefs.getString("mode", ""))) sendNet(job);
        else sendUsb(job);
    }

    // Open the cash drawer without printing. ESC p opens the drawer
    // attached to the receipt printer.
    void kickDrawer() throws Exception {
        byte[] job = new byte[] {
            0x1B, 0x40,              // ESC @ init
            0x1B, 0x70, 0x00, 0x19, (byte) 0xFA // ESC p pin2
        };
        // Any mode other than "net", including "system", goes to USB here. Callers should check
        // direct() first.
        if ("net".equals(prefs.getString("mode", ""))) sendNet(job);
        else sendUsb(job);
    }

    private void sendNet(byte[] data) throws Exception {
        String hp = prefs.getString("ip", "");
        if (hp.isEmpty()) throw new Exception("no_ip");
        String host = hp; int port = 9100;
        int colon = hp.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(hp.substring(colon + 1));
            host = hp.substring(0, colon);
        }
        try (Socket s = new Socket()) {
            // Allows 5 s to connect and 10 s as the read timeout. The try-with-resources closes
            // the socket even if the write throws.
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(10000);
            OutputStream os = s.getOutputStream();
            os.write(data);
            os.flush();
        }
    }

    private void sendUsb(byte[] data) throws Exception {
        UsbDevice d = chosenUsb();
        if (d == null) throw new Exception("no_printer");
        if (!usb().hasPermission(d)) throw new Exception("no_permission");
        UsbInterface iface = printIface(d);
        UsbEndpoint ep = bulkOut(iface);
        UsbDeviceConnection conn = usb().openDevice(d);
        if (conn == null) throw new Exception("open");
        try {
            // The true flag forces the kernel driver off the interface so bulk transfers can reach
            // it.
            if (!conn.claimInterface(iface, true)) throw new Exception("claim");
            final int chunk = 4096;
            // Data is sent in parts of at most 4096 bytes, each with an 8 s timeout. A 10000-byte
            // job goes out as 4096, 4096 and 1808.
            for (int off = 0; off < data.length; off += chunk) {
                int len = Math.min(chunk, data.length - off);
                byte[] part = new byte[len];
                System.arraycopy(data, off, part, 0, len);
                int n = conn.bulkTransfer(ep, part, len, 8000);
                if (n < 0) throw new Exception("usb_write");
            }
            conn.releaseInterface(iface);
        } finally {
            conn.close();
        }
    }

    // Generic GS v 0 raster job: line feeds, an optional cut and an
    // optional cash drawer kick (ESC p).
    static byte[] escpos(Bitmap r, boolean kick, boolean cut) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x1B); o.write(0x40); // ESC @ init
        int w = r.getWidth(), h = r.getHeight();
        // The row width in bytes is rounded up. For w=576 it is 72, and for w=570 it is also 72,
        // with the last 6 bits left zero (white).
        int bw = (w + 7) / 8;
        int[] px = new int[w];
        int maxBand = 128; // rows per raster band
        // Rows are sent in bands of up to 128, each with its own GS v 0 header. For h=300 the
        // bands are 128, 128 and 44.
        for (int y = 0; y < h; y += maxBand) {
            int bh = Math.min(maxBand, h - y);
            o.write(0x1D); o.write(0x76); o.write(0x30); o.write(0x00); // GS v 0 m=0
            // Width and height go little-endian: bw=72 becomes 0x48 then 0x00.
            o.write(bw & 0xFF); o.write((bw >> 8) & 0xFF);
            o.write(bh & 0xFF); o.write((bh >> 8) & 0xFF);
            for (int j = 0; j < bh; j++) {
                r.getPixels(px, 0, w, 0, y + j, w, 1);
                for (int b = 0; b < bw; b++) {
                    int val = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = b * 8 + bit;
                        if (x >= w) break;
                        int c = px[x];
                        int a = Color.alpha(c);
                        // Pixels with alpha below 128 count as white (255). Otherwise the weighted
                        // luminance is used, and a value under 150 prints black. Pure red
                        // (255,0,0) gives 76 and prints, while light grey (200,200,200) gives 200
                        // and does not.
                        if ((a < 128 ? 255 : (Color.red(c) * 299 + Color.green(c) * 587
                                + Color.blue(c) * 114) / 1000) < 150) {
                            // The leftmost pixel goes in the high bit, so x=0 sets 0x80 and x=7
                            // sets 0x01.
                            val |= 0x80 >> bit;
                        }
                    }
                    o.write(val);
                }
            }
        }
        o.write(0x1B); o.write(0x64); o.write(0x04); // feed lines before cut
        if (cut) { o.write(0x1D); o.write(0x56); o.write(0x42); o.write(0); } // GS V B 0
        if (kick) { o.write(0x1B); o.write(0x70); o.write(0x00); o.write(0x19); o.write(0xFA); }
        return o.toByteArray();
    }

    // Crop blank rows from the bottom. Transparent and near-white
    // pixels count as blank, so no paper is fed after the last dark row.
    static Bitmap trim(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w];
        int bot = 0;
        // Scans upward from the bottom and stops at the first row with content. A pixel counts as
        // content if alpha is at least 128 and R+G+B is under 450.
        for (int y = h - 1; y >= 0; y--) {
            b.getPixels(px, 0, w, 0, y, w, 1);
            boolean content = false;
            for (int x = 0; x < w; x++) {
                int c = px[x];
                if (Color.alpha(c) >= 128
                        && (Color.red(c) + Color.green(c) + Color.blue(c)) < 450) {
                    content = true; break;
                }
            }
            if (content) { bot = y; break; }
        }
        // Keep a margin of 24 rows below the last dark row.
        int pad = 24;
        // For h=1000 with the last dark row at 600, end is 624 and 624 rows are kept. For a fully
        // blank bitmap, bot stays 0, so one taller than 24 rows is cut to 24.
        int end = Math.min(h, bot + pad);
        // When the margin reaches the bottom, the original bitmap itself is returned, not a copy.
        if (end >= h) return b;
        return Bitmap.createBitmap(b, 0, 0, w, Math.max(1, end));
    }
}
