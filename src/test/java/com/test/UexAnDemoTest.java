/*
 * Exercises the plug-in's engine-facing methods under Robolectric, with a fresh plug-in and
 * activity for each test. Every call goes through Example.call, which invokes the String[] method
 * reflectively, joins the non-daemon threads it started and drains the main looper, so assertions
 * can follow at once. Results are read from three places: the JavaScript strings the view's
 * loadUrl recorded in Example.callbacks, the intents the activity started (taken in order through
 * nextStarted), and files under external storage.
 */
package main.java.com.test;

import static main.java.com.test.Example.call;
import static main.java.com.test.Example.callbacks;
import static main.java.com.test.Example.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UexAnDemoTest {
    private UexAnDemo plugin;

    @Before
    public void setUp() {
        // Example.start also replaces Example.activity, which nextStarted reads, and clears
        // callbacks, so intents and callbacks from one test are not seen by the next.
        plugin = Example.start();
    }

    /**
     * Encodes a blank 4x4 ARGB bitmap as PNG, where the quality of 100 is ignored. These bytes
     * serve both as local image files and as the HTTP server's response body.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the PNG bytes under the external storage root and returns the file's path, which
     * tests pass on as a share path or an APK path.
     */
    private static String image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), png());
        return file.getPath();
    }

    @Test
    public void showToastKeepsTextAndNotShowToastEmptiesIt() throws Exception {
        call(plugin, "showToast", "hello");
        // Reads the field through getInstance, so the test expects the last constructed plug-in to
        // be the one that method returns.
        assertEquals("hello", UexAnDemo.getInstance().showToast);
        call(plugin, "notShowToast");
        assertEquals("", UexAnDemo.getInstance().showToast);
    }

    @Test
    public void shareTextGoesThroughChooserOrToComponent() throws Exception {
        // The parameters are package, class, an empty slot, subject, text, an image flag, a JSON
        // image list and a final flag. With no component and the final flag "0", an ACTION_SEND
        // text intent is expected wrapped in a chooser.
        call(plugin, "getShare", "", "", "", "Title", "Hello", "0", "[]", "0");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Naming package and class, with the final flag "0", starts the send intent directly with
        // that component.
        call(plugin, "getShare", "com.app", "com.app.Share", "", "Title", "Hello", "0", "[]", "0");
        send = nextStarted();
        assertEquals(new ComponentName("com.app", "com.app.Share"), send.getComponent());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareLocalImagesAsContentUris() throws Exception {
        String images = "[\"" + image("a.png") + "\",\"" + image("b.png") + "\"]";
        // Here the image flag "1" shares the listed images. With the final flag "1", a chooser
        // wraps the send even though a component is named.
        call(plugin, "getShare", "com.app", "com.app.Share", "", "Title", "", "1", images, "1");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Local paths are expected as content URIs rather than file URIs.
        assertEquals("content", uris.get(0).getScheme());

        String timeline = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
        // For this timeline component, a single ACTION_SEND with one stream is expected instead of
        // SEND_MULTIPLE. The text travels in the "Kdescription" extra.
        call(plugin, "getShare", "com.tencent.mm", timeline, "", "Title", "Look", "1", images, "0");
        send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("Look", send.getStringExtra("Kdescription"));
    }

    @Test
    public void shareWebImagesAfterDownload() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free port, which getAddress reads back for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing.png")) {
                // A 404 with length -1 sends no body, so the download of missing.png fails.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declares the exact PNG length, then writes those bytes as the body.
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String images = "[\"" + base + "/a.png\",\"" + base + "/b.png\"]";
        try {
            // a failed download still counts: the rest is shared and the next share starts afresh
            call(plugin, "getShare", "", "", "", "Title", "", "1", "[\"" + base + "/a.png\",\"" + base + "/missing.png\"]", "0");
            Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            // Only a.png downloaded, so the list holds one URI.
            assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            call(plugin, "getShare", "", "", "", "Title", "", "1", images, "0");
            send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(2, uris.size());
            // The second downloaded image is also expected to be exposed as a content URI.
            assertEquals("content", uris.get(1).getScheme());

            // Web images sent to the timeline component are also expected as one ACTION_SEND.
            call(plugin, "getShare", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "", "T", "", "1", images, "0");
            send = nextStarted();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

            // https is downloaded too, not read as a file; this server speaks plain http, so nothing comes
            call(plugin, "getShare", "", "", "", "Title", "", "1", "[\"https" + base.substring(4) + "/a.png\"]", "0");
            // nextStarted returns null when nothing was started, so the failed https download must
            // produce no share at all.
            assertNull(nextStarted());
        } finally {
            // stop(0) shuts down without waiting, and the finally block frees the port even when
            // an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void checkAppExistAndIsAvilibleAnswerFromInstalledApps() throws Exception {
        // Id 7 becomes the first argument of each uexCallback string.
        call(plugin, "setCheckAppCallBack", "7");
        call(plugin, "checkAppExist", "main.java.com.test");
        call(plugin, "checkAppExist", "com.not.installed");
        // callbackToJs writes the id, then hasNext as true, then the answer as a JSON boolean:
        // true for the test app's own package and false for the unknown one.
        assertEquals(Arrays.asList("javascript:uexCallback(7,true,true)", "javascript:uexCallback(7,true,false)"), callbacks);
        assertTrue(plugin.isAvilible(plugin.getContext(), "main.java.com.test"));
        assertFalse(plugin.isAvilible(plugin.getContext(), "com.not.installed"));
    }

    @Test
    public void emptyParamsDoNothing() throws Exception {
        // Each method called with no parameters must return without throwing, calling back or
        // starting anything. A throw would reach the test through call and fail it.
        call(plugin, "checkAppExist");
        call(plugin, "getCookie");
        call(plugin, "intoVideoPage");
        assertTrue(callbacks.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void getCookieCallsBackItemPageCookies() throws Exception {
        // Sets the cookie on the item-page URL that getCookie is expected to read.
        CookieManager.getInstance().setCookie("https://detail.tmall.com/", "token=abc");
        call(plugin, "setCookieCallBack", "3");
        call(plugin, "getCookie", "x");
        assertEquals(Arrays.asList("javascript:uexCallback(3,true,\"token\\u003dabc\")"), callbacks);
    }

    @Test
    public void intoVideoPageStartsVideoActivityWithTitleAndUrl() throws Exception {
        call(plugin, "intoVideoPage", "http://127.0.0.1/v.mp4", "Trailer");
        Intent intent = nextStarted();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs onCreate through onResume with the started intent, so VideoActivity reads
        // the same extras.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals("Trailer", video.getTitle());
        // VideoActivity's setContentView makes its VideoView the only child of the content frame.
        ViewGroup content = video.findViewById(android.R.id.content);
        assertEquals("http://127.0.0.1/v.mp4", shadowOf((VideoView) content.getChildAt(0)).getVideoURIString());
        // Without the title parameter, VideoActivity is still expected to start.
        call(plugin, "intoVideoPage", "http://127.0.0.1/v.mp4");
        assertEquals(VideoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void stringWrite2TxtWritesOnlyInside11111() throws Exception {
        call(plugin, "writeState", "4");
        call(plugin, "stringWrite2Txt", "x", "note.txt", "some text");
        call(plugin, "stringWrite2Txt", "x", "note.txt", "more");
        File folder = new File(Environment.getExternalStorageDirectory(), "11111");
        // Each write appends the text plus CRLF inside the "11111" folder, so the two writes give
        // "some text\r\nmore\r\n".
        assertEquals("some text\r\nmore\r\n", new String(Files.readAllBytes(new File(folder, "note.txt").toPath())));
        // A name that climbs out of the folder with ".." is expected to be refused with an error
        // callback rather than written.
        call(plugin, "stringWrite2Txt", "x", "../escape.txt", "bad");
        assertFalse(new File(folder.getParentFile(), "escape.txt").exists());
        // Index 0 and index 1 are the two successful writes. Index 2 is the refused one, whose
        // message starts with the file name.
        assertEquals("javascript:uexCallback(4,true,\"success\")", callbacks.get(0));
        assertTrue(callbacks.get(2).startsWith("javascript:uexCallback(4,true,\"Error on write File:../escape.txt"));
    }

    @Test
    public void installApkViewsTheApkThroughFileProvider() throws Exception {
        // Any file named app.apk will do, since only the started intent is checked.
        String apk = image("app.apk");
        call(plugin, "installApk", apk);
        call(plugin, "installApk", apk, "main.java.com.test");
        for (int i = 0; i < 2; i++) {
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            // Both the one-parameter and two-parameter forms expect the authority
            // "main.java.com.test.fileProvider", with external storage mapped to the path segment
            // "external".
            assertEquals("content://main.java.com.test.fileProvider/external/app.apk", intent.getData().toString());
        }
    }
}
