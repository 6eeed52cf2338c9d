/*
 * Tests the app under Robolectric by calling the Bridge the page sees as window.Printer, then
 * checking the exact bytes a printer receives and the done(...) call the page gets back. Network
 * jobs go to a loopback ServerSocket from net and are read with recv. USB jobs land in Pipe, whose
 * static buffer is shared across tests, so the USB test resets it first. Jobs run on their own
 * thread and report through the main looper, so each print or kick is later checked with expect,
 * which waits for that report.
 */
package online.brameza.local;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterTest.Pipe.class)
public class PrinterTest {
    // The USB printer: keeps every bulk transfer.
    @Implements(UsbDeviceConnection.class)
    public static class Pipe extends ShadowUsbDeviceConnection {
        /**
         * Static so a test can read it without a handle on the connection the app opened; it keeps
         * its bytes until reset.
         */
        static final ByteArrayOutputStream got = new ByteArrayOutputStream();

        @Override @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
            got.write(b, 0, len);
            // Returning len reports the whole chunk as written.
            return len;
        }
    }

    MainActivity act;
    MainActivity.Bridge br;
    ShadowUsbManager um;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the same object onCreate registered under "Printer", so tests call what the page
        // would.
        br = (MainActivity.Bridge) shadowOf(act.web).getJavascriptInterface("Printer");
        um = shadowOf(act.getSystemService(UsbManager.class));
    }

    // A device with one interface of class cls and one bulk endpoint going dir.
    static UsbDevice dev(int n, int cls, int dir, String maker, String product) {
        // n is both vendor and product id, so device n is listed with key "n:n".
        UsbInterface i = new UsbInterface(0, 0, null, cls, 0, 0);
        // Address dir|1 makes endpoint 1 either OUT or IN; listsUsbPrinters uses an IN-only device
        // to show it is skipped.
        i.setEndpoints(new Parcelable[] {
            new UsbEndpoint(dir | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration c = new UsbConfiguration(1, null, 0, 0);
        c.setInterfaces(new Parcelable[] {i});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + n, n, n, 0, 0, 0, maker, product,
            "1", new UsbConfiguration[] {c}, "s" + n, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String p) { return "s"; }
            });
    }

    // A 16x40 white PNG whose first 8 pixels are black in rows 0 and 1.
    static String png() throws Exception {
        // With width 16 each row is two raster bytes: 8 black pixels give 0xff and 8 white give
        // 0x00. trim cuts the height to the last dark row plus 24, which is 1 + 24 = 25 rows
        // (0x19) in RASTER.
        BufferedImage im = new BufferedImage(16, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 16; x++) im.setRGB(x, y, x < 8 && y < 2 ? 0 : 0xFFFFFF);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(o.toByteArray());
    }

    // escpos of png() after trim: 25 rows of 2 bytes, then the feed.
    static final String RASTER = "1b401d76300002001900" + "ff00".repeat(2) + "0000".repeat(23)
        + "1b6404";

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // Waits for the page function to be called with r.
    void expect(String r) throws Exception {
        // Built with JSONObject.quote, as job builds it, so messages containing quotes still
        // match.
        String want = "done(" + JSONObject.quote(r) + ")";
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each turn so
        // the posted evaluateJavascript runs.
        for (int i = 0; i < 1000 && !want.equals(shadowOf(act.web).getLastEvaluatedJavascript());
                i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(want, shadowOf(act.web).getLastEvaluatedJavascript());
    }

    // A network printer on loopback, saved as the target with the given settings.
    ServerSocket net(String more) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the one job each test sends.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept fails after 10 s instead of hanging if the job never connects.
        ss.setSoTimeout(10000);
        int port = ss.getLocalPort();
        // more is spliced inside the object, so it must start with a comma, as in ",cut:true".
        assertEquals("", br.save("{mode:'net',ip:'127.0.0.1:" + port + "'" + more + "}"));
        return ss;
    }

    static byte[] recv(ServerSocket ss) throws Exception {
        // ss is a resource too, so the listener closes after one connection. readAllBytes returns
        // only once the sender closes, so the result is the whole job.
        try (ss; Socket s = ss.accept()) { return s.getInputStream().readAllBytes(); }
    }

    @Test
    public void startsOnBundledPage() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(act.web).getLastLoadedUrl());
        try (InputStream in = act.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes()).contains("Printer.print("));
        }
    }

    @Test
    public void settingsSaveAndRefuse() throws Exception {
        // These are the defaults before any save: system mode, width 80, cut on and drawer off.
        assertEquals("{\"mode\":\"system\",\"usb\":\"\",\"ip\":\"\",\"width\":80,\"cut\":true,"
            + "\"drawer\":false}", br.settings());
        // System mode is not direct, and width 80 gives 576 dots; after the usb save at width 58
        // these become true and 384.
        assertFalse(br.direct());
        assertEquals(576, br.dots());
        // Unquoted keys and single-quoted strings are accepted by the org.json parser.
        assertEquals("", br.save("{mode:'usb',usb:'1208:514',ip:'prn.local:9101',width:58,"
            + "cut:false,drawer:true}"));
        String saved = br.settings();
        assertEquals("{\"mode\":\"usb\",\"usb\":\"1208:514\",\"ip\":\"prn.local:9101\","
            + "\"width\":58,\"cut\":false,\"drawer\":true}", saved);
        assertTrue(br.direct());
        assertEquals(384, br.dots());
        // A bad ip or malformed JSON writes nothing.
        assertEquals("ip", br.save("{mode:'net',ip:'a b'}"));
        assertNotEquals("", br.save("{mode:"));
        assertEquals(saved, br.settings());
        // An unknown mode saves without error but reads back as system.
        assertEquals("", br.save("{mode:'lpt'}"));
        assertEquals("system", new JSONObject(br.settings()).getString("mode"));
        assertFalse(br.direct());
    }

    @Test
    public void listsUsbPrinters() throws Exception {
        um.addOrUpdateUsbDevice(dev(1, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_DIR_OUT,
            "Acme", "P1"), true);
        // Printer class alone is not enough: with only an IN endpoint this device is left out.
        um.addOrUpdateUsbDevice(dev(2, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_DIR_IN,
            "Acme", "In"), true);
        // Vendor-specific, unnamed and not permitted, it is still listed, with the name "USB 3:3"
        // and printer and allowed false.
        um.addOrUpdateUsbDevice(dev(3, UsbConstants.USB_CLASS_VENDOR_SPEC,
            UsbConstants.USB_DIR_OUT, null, " "), false);
        JSONArray a = new JSONArray(br.usbPrinters());
        assertEquals(2, a.length());
        // The array order is not fixed, so both objects are joined and searched.
        String all = a.getJSONObject(0).toString() + a.getJSONObject(1);
        assertTrue(all, all.contains(
            "{\"key\":\"1:1\",\"name\":\"Acme P1\",\"printer\":true,\"allowed\":true}"));
        assertTrue(all, all.contains(
            "{\"key\":\"3:3\",\"name\":\"USB 3:3\",\"printer\":false,\"allowed\":false}"));
    }

    @Test
    public void printsOverNetwork() throws Exception {
        ServerSocket ss = net(",cut:true");
        br.print(png(), true);
        // With cut and kick on, RASTER is followed by 1d564200 for the cut and then 1b700019fa for
        // the drawer.
        assertEquals(RASTER + "1d564200" + "1b700019fa", hex(recv(ss)));
        expect("");
        // The earlier ip is not kept, so the next print reports no_ip through done.
        assertEquals("", br.save("{mode:'net'}"));
        br.print(png(), false);
        expect("no_ip");
    }

    @Test
    public void printsOverUsbOnceAllowed() throws Exception {
        Pipe.got.reset();
        UsbDevice d = dev(1, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_DIR_OUT, "A", "B");
        // The device is attached without permission, so print must ask first.
        um.addOrUpdateUsbDevice(d, false);
        assertEquals("", br.save("{mode:'usb',usb:'1:1',cut:false}"));
        br.print(png(), false);
        // Permission is asked first: the grant's receiver waits.
        assertTrue(shadowOf(act.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(w -> w.intentFilter.hasAction(ReceiptPrinter.ACTION_USB)));
        // Permission is granted on the manager before the broadcast, so the job can open the
        // device once the receiver runs.
        um.addOrUpdateUsbDevice(d, true);
        act.sendBroadcast(new Intent(ReceiptPrinter.ACTION_USB).setPackage(act.getPackageName())
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        expect("");
        // With cut off and no kick, RASTER is sent alone.
        assertEquals(RASTER, hex(Pipe.got.toByteArray()));
        // 9:9 matches no attached device, so the job reports no_printer.
        assertEquals("", br.save("{mode:'usb',usb:'9:9'}"));
        br.print(png(), false);
        expect("no_printer");
    }

    @Test
    public void kicksDrawerOverNetwork() throws Exception {
        ServerSocket ss = net("");
        br.kickDrawer();
        // A kick alone sends 1b40 and then the drawer bytes, with no raster and no feed.
        assertEquals("1b401b700019fa", hex(recv(ss)));
        expect("");
    }

    @Test
    public void escposBandsThresholdAndBitOrder() {
        // A new ARGB_8888 bitmap is fully transparent, so it prints white: one zero byte per row
        // at width 8, giving 2 + 24 + 300 + 3 = 329 bytes.
        byte[] b = ReceiptPrinter.escpos(Bitmap.createBitmap(8, 300, Bitmap.Config.ARGB_8888),
            false, false);
        String h = hex(b);
        // Bands of 128, 128 and 44 rows, each behind its own GS v 0 header.
        assertEquals(2 + 3 * 8 + 300 + 3, b.length);
        // The headers sit at bytes 2, 2+8+128=138 and 138+8+128=274, which are hex offsets 4, 276
        // and 548. The heights 0x80=128 and 0x2c=44 show bands of at most 128 rows.
        assertEquals("1d76300001008000", h.substring(4, 20));
        assertEquals("1d76300001008000", h.substring(276, 292));
        assertEquals("1d76300001002c00", h.substring(548, 564));
        Bitmap m = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        m.setPixel(0, 0, Color.RED);                       // luminance 76: black
        m.setPixel(1, 0, Color.rgb(200, 200, 200));        // 200: white
        m.setPixel(2, 0, Color.argb(127, 0, 0, 0));        // too transparent: white
        m.setPixel(3, 0, Color.rgb(149, 149, 149));        // under 150: black
        m.setPixel(4, 0, Color.rgb(150, 150, 150));        // white
        m.setPixel(5, 0, Color.argb(128, 0, 0, 0));        // black
        m.setPixel(7, 0, Color.BLACK);
        m.setPixel(8, 0, Color.BLACK);
        // The leftmost pixel goes in the high bit. Pixels 0 to 7 give 1,0,0,1,0,1,0,1 = 0x95, and
        // pixel 6 is unset, so it is transparent and white. Pixel 8 is black and 9 is unset, and
        // the padding bits give 0x80, since width 10 rounds up to 2 bytes.
        assertEquals("1b401d7630000200010095801b6404",
            hex(ReceiptPrinter.escpos(m, false, false)));
    }

    @Test
    public void trimKeeps24RowsBelowLastDarkRow() {
        Bitmap b = Bitmap.createBitmap(4, 1000, Bitmap.Config.ARGB_8888);
        b.setPixel(1, 600, Color.BLACK);
        b.setPixel(1, 800, Color.rgb(150, 150, 150)); // R+G+B 450: blank
        b.setPixel(1, 900, Color.argb(127, 0, 0, 0)); // transparent: blank
        // 600 + 24 = 624; rows 800 and 900 count as blank.
        assertEquals(624, ReceiptPrinter.trim(b).getHeight());
        // An all-blank bitmap still keeps 24 rows.
        assertEquals(24, ReceiptPrinter.trim(
            Bitmap.createBitmap(4, 100, Bitmap.Config.ARGB_8888)).getHeight());
        b.setPixel(1, 990, Color.BLACK);
        // 990 + 24 is past the height of 1000, so trim returns the same bitmap, not a new one.
        assertSame(b, ReceiptPrinter.trim(b));
    }
}
