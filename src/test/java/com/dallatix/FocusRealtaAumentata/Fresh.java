package com.dallatix.FocusRealtaAumentata;

import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Paths;

/** What a test of the app needs fresh: the content server stand-in, and a process without a download cache. */
public final class Fresh {

    /** The stand-in server on the port res/raw/config names, waiting while another run on this machine holds it. */
    public static ContentServer server() throws Exception {
        ContentServer server = new ContentServer(Paths.get("target", "uploads"));
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(500)) {
            try {
                server.start(8765);
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /**
     * Forgets the shared ARMediaCacheManager, as a new process would: Robolectric keeps it across tests,
     * with entries of files that the earlier tests' folders held.
     */
    public static void downloadCache() throws ReflectiveOperationException {
        Field instance = ARMediaCacheManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
