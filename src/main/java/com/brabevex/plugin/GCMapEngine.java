/*
 * Exposes a native map engine to a Cordova web layer. Each action name arriving at execute is
 * dispatched to a handler that reads its JSON arguments, calls the native bridge or does file and
 * HTTP work, and answers through the supplied callback. Slow work runs on Cordova's thread pool,
 * so callbacks may fire after execute has returned. The init action sets the directory paths that
 * every other action builds on. The getMapXml action records the map id that later feature and
 * search lookups use. Two synchronized maps keyed by download id let package downloads report
 * progress and be aborted from separate calls.
 */
package com.brabevex.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GCMapEngine extends CordovaPlugin {

    int numbertest = 0;
    /**
     * Empty until the init action fills them, so init needs to run before any action that builds a
     * path from them.
     */
    String fngPath = "";
    String mapsPath = "";
    String docPath = "";

    /**
     * Set by mapXml and read by getRest and search, so those resolve against whichever map was
     * loaded last.
     */
    String currentMapId = "";

    /**
     * One-shot progress listeners per download id; publishProgress nulls an entry after using it,
     * so the caller must re-register for each further update.
     */
    Map<Integer, CallbackContext> progressContext = Collections.synchronizedMap(new HashMap<Integer, CallbackContext>());
    /**
     * Presence of a key means the download is still wanted; the download loop checks it on every
     * chunk, and removing it is how an abort is signalled.
     */
    Map<Integer, Integer> activeDownloads = Collections.synchronizedMap(new HashMap<Integer, Integer>());

    public GCMapEngine() {
        super();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getMapTile")) {
            getMapTile(args, callbackContext);
        } else if (action.equals("init")) {
            // Each path nests in the previous one: docPath is the app's files directory, fngPath
            // is docPath plus "fng/", and mapsPath is fngPath plus "maps/".
            docPath = cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
            fngPath = docPath + "fng/";
            mapsPath = fngPath + "maps/";
            // Hands the native engine a temporary directory under the fng tree as a setting
            // string.
            GcmeJNI.gcInit("SQLITE_TMPDIR=" + fngPath + "tmp/");
            callbackContext.success(fngPath);
        } else if (action.equals("getMapPackageProgress")) {
            int downloadId = Integer.parseInt(args.getString(0));
            // Stores this callback without answering it; publishProgress answers it once the
            // download reports a new percentage.
            progressContext.put(downloadId, callbackContext);
        } else if (action.equals("abortMapPackageDownload")) {
            int downloadId = Integer.parseInt(args.getString(0));
            // Locks the same monitor the download loop holds while checking this map, so an abort
            // cannot land midway through that check.
            synchronized (activeDownloads) {
                activeDownloads.remove(downloadId);
            }
        } else if (action.equals("getMapPackage")) {
            getMapPackage(args, callbackContext);
        } else if (action.equals("getMapXml")) {
            mapXml(args, callbackContext);
        } else if (action.equals("getRest")) {
            getRest(args, callbackContext);
        } else if (action.equals("search")) {
            search(args, callbackContext);
        } else if (action.equals("getCacheSize")) {
            getCacheSize(args, callbackContext);
        } else if (action.equals("removeCache")) {
            removeCache(args, callbackContext);

        } else if (action.equals("removeMapPackage")) {
            removeMapPackage(args, callbackContext);
        } else {
            return false;
        }

        // Shortcut for all actions
        return true;
    }

    public void getMapTile(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // 0 - rid
        // 1 - uid
        // 2 - layer
        // 3 - zoom
        // 4 - x
        // 5 - y

        String opts = "";
        // The optional seventh argument is appended verbatim after "cenc=1", so it has to begin
        // with "&" to form its own parameters.
        if (!args.isNull(6))
            opts = args.getString(6);
        // Argument 1 serves twice, as the map XML file name under mapsPath and as the cid value;
        // argument 0 becomes the t parameter.
        final String query = "nc=0&common_cache=1&f=" + mapsPath + args.getString(1) + ".xml&l=" + args.getString(2) + "&z=" + args.getString(3) + "&x=" + args.getString(4) + "&y=" + args.getString(5) + "&t=" + args.getString(0) + "&cid=" + args.getString(1) + "&of=json&cenc=1" + opts;

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                String result = GcmeJNI.gcGetMapTile(fngPath, query);
                callbackContext.success(result);
            }
        });
    }

    /**
     * Returns true only when a listener was waiting and received the value, which lets the caller
     * know whether that percentage was actually delivered.
     */
    public boolean publishProgress(Integer progress, Integer downloadId) {
        synchronized (progressContext) {
            CallbackContext progressCallback = progressContext.get(downloadId);
            if (progressCallback != null) {
                // Keeps the key but drops the callback, because each Cordova callback is answered
                // once here.
                progressContext.put(downloadId, null);
                progressCallback.success(progress);
                return true;
            }
        }

        return false;
    }

    public void getMapPackage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String url = args.getString(0);
        final int downloadId = Integer.parseInt(args.getString(1));
        // The archive goes directly into the files directory, named after the download id, e.g. id
        // 7 gives package7.zip.
        final String file = docPath + "package" + downloadId + ".zip";

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Registered inside the worker, so an abort that arrives before the task
                    // starts is overwritten here.
                    activeDownloads.put(downloadId, 1);

                    URL urlObject = new URL(url);
                    HttpURLConnection hucObject = (HttpURLConnection) urlObject.openConnection();
                    hucObject.connect();

                    final int responseCode = hucObject.getResponseCode();
                    String contentType = hucObject.getContentType();
                    int totalLength = 0;
                    int percent = 0;

                    // Only a non-error status with a content type of exactly "application/zip" is
                    // saved; anything else takes the error-body path below.
                    if (!(responseCode >= 400) && contentType.equals("application/zip")) {

                        int fileLength = hucObject.getContentLength();

                        InputStream input = new BufferedInputStream(urlObject.openStream(), 8192);
                        OutputStream output = new FileOutputStream(file);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        int lastPublishedPercent = -1;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            totalLength += count;
                            // Percent is computed only when the server reported a length, e.g.
                            // 512000 of 2048000 bytes gives 25; without a length it stays 0.
                            if (fileLength > 0) percent = (int) ((total * 100) / fileLength);
                            // lastPublishedPercent advances only on a successful delivery, so a
                            // percentage that arrived before a listener registered is retried on
                            // the next chunk.
                            if (lastPublishedPercent != percent && publishProgress(percent, downloadId))
                                lastPublishedPercent = percent;

                            synchronized (activeDownloads) {
                                // The abort check runs before the chunk is written, and percent -1
                                // marks the aborted run for the completion step.
                                if (activeDownloads.get(downloadId) == null) {
                                    percent = -1;
                                    break;
                                }
                            }

                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                        // On completion both maps are cleared, the archive is unpacked into the
                        // fng directory, and the caller gets 100; an aborted run instead reports
                        // -1 as a success value.
                        if (percent > -1) {
                            activeDownloads.remove(downloadId);
                            progressContext.remove(downloadId);

                            GcmeJNI.gcUnpackMapPackage(file, fngPath);
                            callbackContext.success(100);
                        } else {
                            callbackContext.success(-1);
                        }

                    } else {
                        // The error stream holds the server's body for error statuses; the input
                        // stream is the fallback for a wrong content type with a good status.
                        InputStream inputErrorStream = hucObject.getErrorStream();

                        if (inputErrorStream == null) {
                            inputErrorStream = hucObject.getInputStream();
                        }
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputErrorStream, "UTF-8"));
                        String inputLine;
                        StringBuilder response = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);

                            totalLength += inputLine.length();

                            // Stops once the accumulated text passes 4096 characters, so the
                            // message can overrun that by at most one line.
                            if (totalLength > 4096) break;
                        }
                        in.close();

                        activeDownloads.remove(downloadId);
                        progressContext.remove(downloadId);
                        callbackContext.error(response.toString());
                    }
                } catch (Exception e) {
                    // Any failure, including a malformed URL or an I/O error, is reported to the
                    // caller as the exception's text.
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    public void mapXml(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Recorded before the file is read, so the id changes even when the file turns out to be
        // missing.
        currentMapId = args.getString(0);

        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(mapsPath + "map" + currentMapId + ".xml");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so the lines of the XML are joined with no
                // separator.
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();


        } catch (FileNotFoundException e) {
            callbackContext.error("File not found: " + e.toString());
            return;
        } catch (IOException e) {
            callbackContext.error("Can not read file: " + e.toString());
            return;
        }

        callbackContext.success(ret);
    }

    public void getRest(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A limit of -1 keeps trailing empty segments, so the index positions stay fixed.
        String[] parts = args.getString(0).split("/", -1);

        int offset = 0;
        // Example: "a/b/rest/c/d/layers/3/features/17" shifts every index by one, giving layer
        // "layer3" and feature "17"; without "rest", "layers" has to sit at index 4.
        if (parts[2].equals("rest")) offset++;

        if (parts[4 + offset].equals("layers")) {
            if (parts[6 + offset].equals("features")) {
                // When the path matches neither pattern, no callback is invoked.
                callbackContext.success(GcmeJNI.gcGetFeature(fngPath, mapsPath + "map" + currentMapId + ".xml", "layer" + parts[5 + offset], parts[7 + offset]));
            }
        }
    }

    public void search(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Searches the map last loaded by mapXml, paging results with start and count.
        String mapXml = mapsPath + "map" + currentMapId + ".xml";
        String text = args.getString(0);
        String searchLayers = args.getString(1);
        int start = args.getInt(2);
        int count = args.getInt(3);

        callbackContext.success(GcmeJNI.gcSearch(fngPath, mapXml, text, searchLayers, start, count));
    }

    private boolean isWithinFngPath(String path) {
        try {
            // Canonical resolution collapses ".." and symbolic links, so "../x" resolves to the
            // parent of fng and is rejected.
            String base = new File(fngPath).getCanonicalPath();
            String target = new File(fngPath + path).getCanonicalPath();
            // Requiring a trailing separator stops a sibling such as "fngX" from matching the
            // prefix "fng".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public void getCacheSize(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String path = args.getString(0);

        // The check runs on the calling thread, so a rejected path is answered before any work is
        // queued.
        if (!isWithinFngPath(path)) {
            callbackContext.error("Invalid path: " + path);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                int result = GcmeJNI.gcGetCacheSize(fngPath + path);
                callbackContext.success(result);
            }
        });
    }

    public void removeCache(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String path = args.getString(0);

        if (!isWithinFngPath(path)) {
            callbackContext.error("Invalid path: " + path);
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                String result = GcmeJNI.gcRemoveCache(fngPath + path);
                callbackContext.success(result);
            }
        });
    }

    public void removeMapPackage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String mapId = args.getString(0);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // The map id goes to the native side together with the fng root; removal itself
                // happens there.
                String result = GcmeJNI.gcRemoveMapPackage(fngPath, mapId);
                callbackContext.success(result);
            }
        });
    }
}
