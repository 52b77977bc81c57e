/*
 * Drives the GCMapEngine plugin through a real Cordova PluginManager under Robolectric, calling it
 * the way a web page would. The constructor reads the plugin entries from config.xml. It mocks the
 * WebView so that each sendPluginResult is printed and queued under its callback id, then
 * initialises the manager. send numbers each call, records its action and hands it to exec, and
 * result blocks on that id's queue. run replays the calls of a JSON file, then gives the calls
 * that stayed silent one shared ten-second wait.
 */
package com.brabevex.plugin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import android.content.Context;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example, doing the Cordova app's part: it registers GCMapEngine from res/xml/config.xml and sends it
 * the calls of a JSON file (-Dcalls). Its activity and WebView are stand-ins; the WebView prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    final PluginManager pluginManager;
    /**
     * Maps callback id to action name, so both the printing answer and the "no result" line can
     * name the call.
     */
    final Map<String, String> actions = new ConcurrentHashMap<String, String>();
    /**
     * Holds one queue per callback id, because a single call such as a progress request can be
     * answered more than once.
     */
    final Map<String, LinkedBlockingQueue<PluginResult>> results = new ConcurrentHashMap<String, LinkedBlockingQueue<PluginResult>>();
    /**
     * Counter behind the callback ids; it starts at 0, so the first id is "cb1".
     */
    int calls = 0;

    public CallsExample() throws Exception {
        // Overrides getApplicationContext so plugin code asking the activity for its application
        // context gets Robolectric's application.
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the run must start from the module
        // root.
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);

        CordovaWebView webView = mock(CordovaWebView.class);
        doAnswer(new Answer<Void>() {
            public Void answer(InvocationOnMock invocation) {
                PluginResult result = invocation.getArgument(0);
                String callbackId = invocation.getArgument(1);
                // The int status is turned back into its enum name by indexing Status.values()
                // with it.
                System.out.println(callbackId + " " + actions.get(callbackId) + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                // Goes through queue(), which creates the queue if no caller of result() has done
                // so yet.
                queue(callbackId).add(result);
                return null;
            }
        }).when(webView).sendPluginResult(any(PluginResult.class), anyString());

        // Only plugins listed in config.xml are known to the manager, so GCMapEngine must be
        // declared there for exec to reach it.
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        pluginManager.init();
    }

    /** Sends a call as the web page does; answers its callback id. */
    public String send(String action, String args) {
        String callbackId = "cb" + ++calls;
        // Recorded before exec because the plugin may answer inside exec itself, and the printing
        // answer reads this map.
        actions.put(callbackId, action);
        pluginManager.exec("GCMapEngine", action, callbackId, args);
        return callbackId;
    }

    /** The next result of a call, or null where none comes within the seconds given. */
    public PluginResult result(String callbackId, long seconds) throws InterruptedException {
        // poll removes the result it returns, so each result is handed out once; with 0 seconds it
        // returns at once.
        return queue(callbackId).poll(seconds, TimeUnit.SECONDS);
    }

    LinkedBlockingQueue<PluginResult> queue(String callbackId) {
        // putIfAbsent followed by get means the sending thread and a plugin thread arriving
        // together still share a single queue.
        results.putIfAbsent(callbackId, new LinkedBlockingQueue<PluginResult>());
        return results.get(callbackId);
    }

    @Test
    public void run() throws Exception {
        // Each element is [action, [args...]]; the "calls" system property picks the file,
        // defaulting to examples/calls.json.
        JSONArray file = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "examples/calls.json")))));
        List<String> due = new ArrayList<String>();
        for (int i = 0; i < file.length(); i++) {
            JSONArray call = file.getJSONArray(i);
            String callbackId = send(call.getString(0), call.getJSONArray(1).toString());
            // getMapPackageProgress answers only when a download moves; abortMapPackageDownload never answers.
            if (result(callbackId, 3) == null && !call.getString(0).equals("abortMapPackageDownload"))
                due.add(callbackId);
        }
        // One deadline covers all pending calls: if the first wait uses 7 s, the remaining ones
        // share the last 3 s.
        long end = System.currentTimeMillis() + 10000;
        for (String callbackId : due) {
            // Integer division truncates, so 2500 ms left becomes 2 s and under 1000 ms becomes 0,
            // which polls without waiting.
            if (result(callbackId, Math.max(0, end - System.currentTimeMillis()) / 1000) == null)
                System.out.println(callbackId + " " + actions.get(callbackId) + " no result");
        }
    }
}
