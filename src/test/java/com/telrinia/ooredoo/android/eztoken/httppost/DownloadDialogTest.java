/*
 * Runs DownloadDialog.showDialog under Robolectric against a GatewayStandIn that serves files from
 * a temporary folder, and checks what the dialog reports through its delegate. The delegate
 * records each completion result and each alert id in a synchronized list, in arrival order, and
 * keeps the last file location it was given. Each test waits until a result appears, settles, then
 * compares the whole list, so an extra or repeated report fails. The cases are a served file saved
 * under external storage, a missing file, a name without an extension, and a chunked response that
 * is cut off before its end.
 */
package com.telrinia.ooredoo.android.eztoken.httppost;

import android.app.Activity;
import android.os.Environment;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private GatewayStandIn gateway;
    /**
     * Synchronized because the test thread reads it while AppRun.until polls. It holds Boolean
     * results and Integer alert ids in order, so [407, false] means the alert came before the
     * failed completion.
     */
    private final List<Object> told = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * The last path passed to setFileLocation. It is not cleared between downloads, so after a
     * failed attempt it still names the path the dialog chose for that attempt.
     */
    private String location;

    private final DownloadDialogDelegate delegate = new DownloadDialogDelegate() {
        public void downloadCompleted(boolean result, String message) { told.add(result); }
        public void setFileLocation(String downloadFileLocation) { location = downloadFileLocation; }
        public void showAlert(int alertId) { told.add(alertId); }
        // The size and decryption callbacks are ignored, because the assertions only look at
        // results, alerts and the location.
        public void setFileSize(long size) { }
        public void setDecryptDownloadedFileFlag(boolean flag, String passPhrase, String entityName) { }
    };

    @Before
    public void serve() throws Exception {
        Files.write(new File(served.getRoot(), "statement.pdf").toPath(), "%PDF-1.4 statement".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, and gateway.url() carries the chosen one.
        gateway = GatewayStandIn.start(0, served.getRoot());
        // the phone's shared storage is mounted (the host's default is "removed")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void servedFileIsSavedAndAMissingOneReportsFailureOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DownloadDialog.showDialog(activity, delegate, gateway.url() + "/files/statement.pdf", R.string.app_name);
        assertTrue(AppRun.until(() -> !told.isEmpty()));
        // The settle gives a late second report time to arrive before the exact-list check below.
        AppRun.settle(300);
        assertEquals(Arrays.<Object>asList(true), told);
        assertEquals("%PDF-1.4 statement", new String(Files.readAllBytes(new File(location).toPath()), StandardCharsets.UTF_8));
        // The copy must lie under the external storage directory, which the mounted state set in
        // serve makes available.
        assertTrue(location.startsWith(Environment.getExternalStorageDirectory().getPath()));

        told.clear();
        DownloadDialog.showDialog(activity, delegate, gateway.url() + "/files/absent.txt", R.string.app_name);
        assertTrue(AppRun.until(() -> told.contains(false)));
        AppRun.settle(300);
        assertEquals(Arrays.<Object>asList(407, false), told);
    }

    /**
     * Starts one download and returns once a true or false result has been reported and the UI has
     * settled. It clears the earlier reports first but leaves location as it was.
     */
    private void download(Activity activity, String url) {
        told.clear();
        DownloadDialog.showDialog(activity, delegate, url, R.string.app_name);
        assertTrue(AppRun.until(() -> told.contains(false) || told.contains(true)));
        AppRun.settle(300);
    }

    @Test
    public void nameWithoutExtensionIsSavedAndKeptAndACutDownloadLeavesNoFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Files.write(new File(served.getRoot(), "statement").toPath(), "statement".getBytes(StandardCharsets.UTF_8));
        download(activity, gateway.url() + "/files/statement");
        assertEquals(Arrays.<Object>asList(true), told);
        File saved = new File(location);
        assertEquals("statement", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        download(activity, gateway.url() + "/files/absent");
        assertEquals(Arrays.<Object>asList(407, false), told);
        // A failed download under the same extension-less name must not remove the file an earlier
        // download saved.
        assertTrue(saved.exists());

        // a server that sends part of the file, then closes the connection
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Answers the single connection the dialog opens. Try-with-resources closes the
            // listener once the download has been reported.
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Reads the request before replying, so the client has finished sending when
                    // the reply arrives.
                    s.getInputStream().read(new byte[4096]);
                    // Sends one 4-byte chunk and no terminating zero-length chunk, then closes the
                    // socket, which ends the body early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            download(activity, "http://127.0.0.1:" + server.getLocalPort() + "/statement.txt");
        }
        assertEquals(Arrays.<Object>asList(407, false), told);
        // The saved name keeps the extension taken from the URL path, and the partly written file
        // is removed.
        assertTrue(location.endsWith(".txt"));
        assertFalse(new File(location).exists());
    }
}
