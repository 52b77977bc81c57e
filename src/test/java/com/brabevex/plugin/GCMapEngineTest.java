/*
 * Checks GCMapEngine's actions end to end through CallsExample, with a local HTTP server serving
 * zip map packages. Each test starts its own server on a free port and its own host, and keeps
 * init's answer, the fng folder, as the root for file checks. Most tests first install map 7
 * through getMapPackage and then query it with the map, feature, search and cache actions. The
 * /slow.zip response and two latches stop a download at a known point, so tests can abort it or
 * overlap another.
 */
package com.brabevex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMapEngineTest {

    /**
     * Entry paths and contents of every served package; the handler swaps "7" in each path for the
     * requested name, so /slow.zip yields maps/mapslow.xml, while the contents stay unchanged.
     */
    static final String[][] PACKAGE = {
        {"maps/map7.xml", "<map id=\"7\"><layer id=\"5\"/></map>"},
        {"maps/map7/layer5/12.json", "{\"id\":12,\"name\":\"Main Road\"}"},
        {"maps/map7/layer5/13.json", "{\"id\":13,\"name\":\"Side road\"}"},
    };

    CallsExample host;
    HttpServer server;
    /**
     * Absolute folder answered by init, ending in "/", so file paths can be appended directly.
     */
    String fng;
    /**
     * Opens once /slow.zip has flushed its first half, so a test knows the download is under way.
     */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the rest of /slow.zip until a test or stop() counts it down, or until the handler's
     * 10-second wait ends.
     */
    final CountDownLatch slowGate = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; download() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a halted /slow.zip handler from blocking other requests, such as
        // /7.zip sent while it waits.
        server.setExecutor(Executors.newCachedThreadPool());
        // /N.zip serves map N; /slow.zip, of unknown length, halts halfway until the gate opens; /missing is a 404.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                for (String[] entry : PACKAGE) {
                    // substring(1, length - 4) drops the leading slash and a four-character
                    // suffix: "/7.zip" gives "7" and "/slow.zip" gives "slow".
                    zip.putNextEntry(new ZipEntry(entry[0].replace("7", path.substring(1, path.length() - 4))));
                    zip.write(entry[1].getBytes());
                }
                zip.close();
                // Paths not ending in .zip get a plain-text body, which the tests expect the
                // engine to answer as error text.
                byte[] body = path.endsWith(".zip") ? bytes.toByteArray() : ("no package at " + path).getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".zip") ? "application/zip" : "text/plain");
                // A length of 0 makes HttpServer send a chunked body of unknown length; only
                // /missing gets 404, so /page comes back as 200 text.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/slow.zip") ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                // The first half is flushed before any wait, so the client has partial data when
                // the slow response halts.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.equals("/slow.zip")) {
                    slowRequested.countDown();
                    try {
                        // The timed await lets the handler finish even if no one opens the gate;
                        // an interruption becomes an IOException because handle may throw only
                        // that.
                        slowGate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
                out.close();
            }
        });
        server.start();
        host = new CallsExample();
        // Runs init before every test so fng is set.
        fng = (String) call(Status.OK, "init", "[]");
    }

    @After
    public void stop() {
        // Opens the gate first so a halted handler can finish; stop(0) does not wait for open
        // exchanges.
        slowGate.countDown();
        server.stop(0);
    }

    /** Sends a call, checks the status of its result and answers the result's message. */
    Object call(Status status, String action, String args) throws Exception {
        return expect(status, host.send(action, args));
    }

    /**
     * Waits up to 10 s, and the failure message names the action. Wrapping the message in brackets
     * parses it as a JSON value: a message of 100 comes back as Integer 100, and a quoted string
     * comes back unquoted.
     */
    Object expect(Status status, String callbackId) throws Exception {
        PluginResult result = host.result(callbackId, 10);
        assertNotNull(host.actions.get(callbackId) + " answered nothing", result);
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return new JSONArray("[" + result.getMessage() + "]").get(0);
    }

    String download(String path, int downloadId) {
        // The arguments are the package URL and the download id as a string.
        return host.send("getMapPackage", "[\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"" + downloadId + "\"]");
    }

    void install() throws Exception {
        // 100 is the final answer a completed download is expected to give.
        assertEquals(100, expect(Status.OK, download("/7.zip", 1)));
    }

    @Test
    public void initAnswersTheFngFolder() {
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/fng/", fng);
    }

    @Test
    public void getMapPackageUnpacksThePackageAndReportsProgress() throws Exception {
        // Sent before install so it is already waiting while the download moves; expect returns
        // its first answer.
        String progress = host.send("getMapPackageProgress", "[\"1\"]");
        install();
        assertTrue((Integer) expect(Status.OK, progress) > 0);
        assertTrue(new File(fng + "maps/map7/layer5/12.json").isFile());
    }

    @Test
    public void abortMapPackageDownloadStopsTheDownload() throws Exception {
        String download = download("/slow.zip", 2);
        // Waits until half the slow package has arrived, so the abort lands mid-transfer.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        host.send("abortMapPackageDownload", "[\"2\"]");
        slowGate.countDown();
        // An aborted download is expected to answer -1 and leave nothing under maps.
        assertEquals(-1, expect(Status.OK, download));
        assertFalse(new File(fng + "maps").exists());
    }

    @Test
    public void getMapPackageUnpacksTwoPackagesAtOnceOfUnknownLength() throws Exception {
        String slow = download("/slow.zip", 2);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Installs map 7 while /slow.zip is still halted, so the two packages unpack concurrently.
        install();
        slowGate.countDown();
        expect(Status.OK, slow);
        assertTrue(new File(fng + "maps/mapslow/layer5/13.json").isFile());
    }

    @Test
    public void getMapXmlAnswersTheMapFile() throws Exception {
        install();
        assertEquals(PACKAGE[0][1], call(Status.OK, "getMapXml", "[\"7\"]"));
    }

    @Test
    public void getMapTileAnswersTheTileOfTheQuery() throws Exception {
        install();
        // The arguments are tile id, map, layer, z, x and y; the answer is a JSON string whose l,
        // z, x and y fields should echo them.
        JSONObject tile = new JSONObject((String) call(Status.OK, "getMapTile", "[\"t1\",\"map7\",\"base\",\"3\",\"4\",\"5\"]"));
        assertEquals("base/3/4/5", tile.getString("l") + "/" + tile.getString("z") + "/" + tile.getString("x") + "/" + tile.getString("y"));
    }

    @Test
    public void getRestAnswersTheFeatureOfTheCurrentMap() throws Exception {
        install();
        // Loads map 7 first, since the following lookup is expected to use the current map.
        call(Status.OK, "getMapXml", "[\"7\"]");
        // The test expects layers/5/features/12 in the URL to resolve to layer5/12.json of the
        // current map.
        assertEquals(PACKAGE[1][1], call(Status.OK, "getRest", "[\"http://maps.local/services/layers/5/features/12\"]"));
    }

    @Test
    public void searchAnswersTheMatchingFeaturesOfTheCurrentMap() throws Exception {
        install();
        call(Status.OK, "getMapXml", "[\"7\"]");
        JSONArray found = new JSONArray((String) call(Status.OK, "search", "[\"ROAD\",\"5\",1,1]"));
        assertEquals(1, found.length());
        assertEquals(13, found.getJSONObject(0).getInt("id"));
    }

    @Test
    public void getCacheSizeAnswersTheBytesUnderThePath() throws Exception {
        install();
        int bytes = 0;
        // The contents are ASCII, so their string lengths equal the file sizes in bytes.
        for (String[] entry : PACKAGE)
            bytes += entry[1].length();
        assertEquals(bytes, call(Status.OK, "getCacheSize", "[\"maps\"]"));
    }

    @Test
    public void removeCacheRemovesThePath() throws Exception {
        install();
        // Removing maps/map7 must leave the sibling map7.xml in place.
        assertEquals("", call(Status.OK, "removeCache", "[\"maps/map7\"]"));
        assertFalse(new File(fng + "maps/map7").exists());
        assertTrue(new File(fng + "maps/map7.xml").exists());
    }

    @Test
    public void removeMapPackageRemovesTheMapAndItsFeatures() throws Exception {
        install();
        assertEquals("", call(Status.OK, "removeMapPackage", "[\"7\"]"));
        assertFalse(new File(fng + "maps/map7.xml").exists());
        assertFalse(new File(fng + "maps/map7").exists());
    }

    @Test
    public void getMapXmlOfAMissingMapAnswersAnError() throws Exception {
        assertTrue(((String) call(Status.ERROR, "getMapXml", "[\"8\"]")).startsWith("File not found: "));
    }

    @Test
    public void cacheActionsRefuseAPathOutsideTheFngFolder() throws Exception {
        // Paths escaping the fng folder are refused, and the message echoes the path as given.
        assertEquals("Invalid path: ../..", call(Status.ERROR, "getCacheSize", "[\"../..\"]"));
        assertEquals("Invalid path: ../", call(Status.ERROR, "removeCache", "[\"../\"]"));
    }

    @Test
    public void getMapPackageAnswersTheTextOfAnyOtherAnswer() throws Exception {
        assertEquals("no package at /missing", expect(Status.ERROR, download("/missing", 3)));
        assertEquals("no package at /page", expect(Status.ERROR, download("/page", 4)));
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // Close to getMapTile, but not an action the plugin knows.
        assertEquals("Invalid action", call(Status.INVALID_ACTION, "getMapTiles", "[]"));
    }
}
