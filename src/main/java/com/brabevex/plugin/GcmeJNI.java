/*
 * Binds the Java side to the native gcme library, which loads once when the class is initialised;
 * each static native method maps to one engine operation.
 */
package com.brabevex.plugin;

public class GcmeJNI {

    static {
        // Any failure to find or load the library surfaces the first time one of these methods is
        // called.
        System.loadLibrary("gcme");
    }

    public native static void gcInit(String connectionString);

    public native static String gcGetFeature(String fng,String mapXml, String layer, String id);

    public native static String gcGetMapTile(String dbStr, String queryStr);

    public native static String gcUnpackMapPackage(String package_path, String fng_path);

    public native static String gcSearch(String fng_path, String mapXml, String text, String layerIds, int start, int count);

    public native static int gcGetCacheSize(String cacheDir);

    public native static String gcRemoveCache(String cacheDir);
    
    public native static String gcRemoveMapPackage(String fng_path, String map_id);
}
