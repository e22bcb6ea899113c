/*
 * Tests the audio cache service against a local HTTP server: downloads, cancellation, deletion,
 * saving and loading cache files, merging, binder access and eviction. Each test begins with one
 * created service. runStartedServices pops queued service intents and runs each synchronously,
 * then idles the main looper so local broadcasts reach the receiver, which appends them to
 * received. await polls that list for one action, so the lists it returns are cumulative for the
 * test. tearDown destroys every created service, opens the slow-response gate and stops the
 * server.
 */
package com.elratec.ldrnaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as Android does. Robolectric only records startService, so each
 * service it starts is run here with the recorded intent; the main looper delivers the local
 * broadcasts in between.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast actions and the receiver's filter both use this prefix plus a suffix, and await
     * matches on PREFIX + action.
     */
    private static final String PREFIX = "com.example.app.AudioCache.broadcast.";
    /**
     * Every response declares this length, and tests compare downloaded file lengths against it;
     * the slow path splits it at 1000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the main looper appends here, so entries arrive when a test idles it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds /slow responses after their first 1000 bytes; tearDown counts it down so a handler
     * still waiting does not block for its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every created controller is kept so tearDown can destroy each one, including services
     * started mid-test, and their receivers are unregistered.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // .html paths get a text type and everything else an audio type, so a page can be told
            // apart from audio by its header alone.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status is 404 for /missing paths, yet the full body length is declared and sent,
            // so the error has to come from the status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow response writes 1000 bytes and flushes so the client can start its .part
                // file, then waits on release before sending the rest.
                out.write(AUDIO, 0, slow ? 1000 : AUDIO.length);
                if (slow) {
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Covers every broadcast suffix the tests await; a suffix left out here would make await
        // time out and return an empty list.
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE")) {
            filter.addAction(PREFIX + action);
        }
        // Under IntentFilter matching, intents without categories still match, and intents
        // carrying the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the application's LocalBroadcastManager, which the
        // service's broadcasts also reach.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = startService();
    }

    /** The service keeps its receivers on the process-wide LocalBroadcastManager until destroyed. */
    private AudioCacheService startService() {
        // create runs only onCreate; the service is neither started nor bound, so tests call
        // onStartCommand and onBind themselves.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @After
    public void tearDown() {
        // A controller a test removed and destroyed itself is not in the list, so it is not
        // destroyed twice.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        // Opening the gate before stop lets a waiting slow handler finish; stop(0) does not wait
        // for running exchanges.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        // Cache keys are these full URL strings, so tests must build every lookup through this
        // method to match the port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs every service that was started, and those they start, in turn. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Each call pops the oldest recorded start, so intents queued by the services run here are
        // picked up in later rounds; the loop ends when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A component naming a class that cannot be loaded throws ClassNotFoundException out
            // of the test.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs the intent on the test thread and returns only when that work has
            // ended.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            // Delivering broadcasts after each intent means a loader's result has been seen before
            // the next queued downloader runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for background work and returns the broadcasts of that AudioCache action so far. */
    private List<Intent> await(String action) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        // At most 500 rounds with 10 ms sleeps caps the wait near five seconds; the loop stops at
        // the first round that finds a match, and a timeout returns an empty list, so a following
        // get(0) fails the test.
        for (int i = 0; (i < 500) && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // found starts empty and is filled in only one round, so it holds no duplicates; it
            // includes broadcasts from earlier steps, which is why the ERROR count rises from 1 to
            // 3 below.
            for (Intent intent : received) {
                if ((PREFIX + action).equals(intent.getAction())) {
                    found.add(intent);
                }
            }
            if (found.isEmpty()) {
                Thread.sleep(10);
            }
        }
        return found;
    }

    @Test
    public void startAndBindHandOutTheService() {
        // The notification channel has to exist as soon as the service has been created and
        // started.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("com.example.app.AudioCache.action.START"), 0, 1));
        // The binder returns the service itself, typed as AudioCacheController.
        AudioCacheController controller = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, controller);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadsFillTheCacheAndSaveItWhenTheLastEnds() throws Exception {
        service.selectCache("c2", false);
        // The autoplay intent is a regular broadcast, not a local one, so it is checked through
        // the shadow's recorded broadcasts rather than received.
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url("/music/a.mp3"), false, true, autoPlay));
        // The second download comes in through the DOWNLOAD action, so both entry points are
        // exercised together.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action.DOWNLOAD").putExtra("com.example.app.extra.FROM_URI", url("/b.mp3")), 0, 2);
        // This runs the loader queued by selectCache first, then both downloaders.
        runStartedServices();

        assertEquals(2, await("DOWNLOADED").size());
        for (String path : Arrays.asList("/music/a.mp3", "/b.mp3")) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url(path)).status);
            assertEquals(AUDIO.length, new File(service.getFilePath(url(path))).length());
        }
        // The stored name is the URL's last path segment: /music/a.mp3 gives a.mp3.
        assertEquals("a.mp3", service.getCachedFileName(url("/music/a.mp3")));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The map came in through the loader's FILE_NOT_FOUND (an ERROR) and was saved at the end.
        assertEquals(1, await("ERROR").size());
        // The cache is saved under the name given to selectCache, and it lands in the app's files
        // directory.
        assertEquals("c2", await("SAVED").get(0).getStringExtra("com.example.app.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("c2").exists());

        // An already cached URL still returns true, but only broadcasts ALREADY_IN_CACHE; the next
        // line checks that no downloader was queued.
        assertTrue(service.download(url("/b.mp3")));
        assertEquals(url("/b.mp3"), await("ALREADY_IN_CACHE").get(0).getStringExtra("com.example.app.extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        // The text/html response and the 404 both leave their items in ERROR, with no cached file.
        service.download(url("/page.html"));
        service.download(url("/missing.mp3"));
        runStartedServices();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page.html")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/missing.mp3")).status);
        assertFalse(service.hasCachedFile(url("/page.html")));
        // Three is cumulative: the loader's not-found error plus the page and the missing file.
        assertEquals(3, await("ERROR").size());
        // Every download has ended, the one already cached included, so the notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        // The slow intent is popped and run by hand on a worker thread, because runStartedServices
        // would block the test thread on the held response.
        service.download(url("/slow.mp3"));
        Intent intent = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        // onHandleIntent is called directly so the controller can be destroyed while the call is
        // still reading.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(intent));
        worker.start();
        File part = new File(service.getFilePath(url("/slow.mp3")) + ".part");
        // Waits up to about five seconds for the first 1000 bytes to reach the .part file, proving
        // the download is in progress before it is stopped.
        for (int i = 0; (i < 500) && (part.length() == 0); i++) {
            Thread.sleep(10);
        }
        // Destroying first and only then releasing the rest of the body means the worker sees the
        // stop while data is still arriving.
        downloader.destroy();
        release.countDown();
        worker.join(10000);
        // Delivers the status broadcasts the worker posted, so the item state is current before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url("/slow.mp3")).status);
        // A cancelled download leaves neither the partial file nor a final file behind.
        assertFalse(part.exists());
        assertFalse(new File(service.getFilePath(url("/slow.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile("http://host/song.mp3", "song.mp3");
        // Deletion is requested through the DELETE action, and DELETED reports the removed file's
        // path.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action.DELETE").putExtra("com.example.app.extra.FROM_URI", "http://host/song.mp3"), 0, 1);

        assertEquals(file.getPath(), await("DELETED").get(0).getStringExtra("com.example.app.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile("http://host/song.mp3"));
        // The entry stays in the map, reset to READY, after its file is removed.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://host/song.mp3").status);

        // The service is destroyed before the background delete reports back.
        File other = cachedFile("http://host/other.mp3", "other.mp3");
        // The map is kept so its entry can still be checked after the service is gone.
        AudioCacheMap map = service.currentCache;
        service.deleteCache("http://host/other.mp3");
        // Removing the controller from the list keeps tearDown from destroying it a second time.
        services.remove(0).destroy();
        // Polls up to about five seconds, idling the main looper so the background delete can
        // report back into the map.
        for (int i = 0; (i < 500) && map.isDownloaded("http://host/other.mp3"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(other.exists());
        assertFalse(map.isDownloaded("http://host/other.mp3"));
    }

    /**
     * Seeds a finished download without the downloader: writes a full body into the cache
     * directory, records the name and marks the URL downloaded.
     */
    private File cachedFile(String url, String name) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.currentCache.setFileName(url, name);
        service.markDownloaded(url, true);
        return file;
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        service.selectCache("c5", false);
        service.setItemState("http://host/one.mp3", CacheItem.Status.DOWNLOADED);
        service.markDownloaded("http://host/one.mp3", true);
        // SAVE_CACHE names the file to write, and the save runs as a started service.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE").putExtra("com.example.app.extra.FILENAME", "c5"), 0, 1);
        runStartedServices();
        assertEquals("c5", await("SAVED").get(0).getStringExtra("com.example.app.extra.FILENAME"));

        // After null is registered for c5, the next assertion shows the fresh service lacks the
        // entry until it loads c5 from its saved file.
        AudioCacheService.registerCache("c5", null);
        AudioCacheService fresh = startService();
        assertFalse(fresh.isInCache("http://host/one.mp3"));
        fresh.selectCache("c5", false);
        runStartedServices();
        assertEquals("c5", await("LOADED").get(0).getStringExtra("com.example.app.extra.FILENAME"));
        assertTrue(fresh.hasCachedFile("http://host/one.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem("http://host/one.mp3").status);
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFile() throws Exception {
        // The old cache is built and saved straight to the file old6, with no service involved.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://host/old.mp3", true);
        old.save(app, "old6");
        service.selectCache("c6", false);
        service.setItemState("http://host/new.mp3", CacheItem.Status.READY);

        // Drops the loader intent queued by selectCache, so only the merge load below runs.
        shadowOf(app).clearStartedServices();
        Intent intent = new Intent(app, AudioCacheLoader.class).putExtra("com.example.app.extra.FILENAME", "old6").putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();

        assertEquals("old6", await("LOADED").get(0).getStringExtra("com.example.app.extra.FILENAME"));
        // The old entry is merged into the current map, and the current map keeps its own entries
        // and its registration as c6.
        assertTrue(service.hasCachedFile("http://host/old.mp3"));
        assertTrue(service.isInCache("http://host/new.mp3"));
        assertSame(service.currentCache, AudioCacheService.getCache("c6"));
        assertNull(AudioCacheService.getCache("old6"));
        // The merged name is unregistered and flagged in preferences as not found.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old6", false));
        // The old file is deleted in the background, so the test polls up to about five seconds
        // for it to go.
        for (int i = 0; (i < 500) && app.getFileStreamPath("old6").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old6").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued while c7a is current, and the cache is switched to c7b before the
        // downloader runs.
        service.selectCache("c7a", false);
        service.download(url("/other.mp3"));
        service.selectCache("c7b", false);
        runStartedServices();

        assertEquals(url("/other.mp3"), await("DOWNLOADED").get(0).getStringExtra("com.example.app.extra.FROM_URI"));
        // The result goes to the cache file that was current when the download was requested, not
        // into the map now selected.
        assertFalse(service.isInCache(url("/other.mp3")));
        AudioCacheMap other = AudioCacheMap.load(app, "c7a");
        assertTrue(other.isDownloaded(url("/other.mp3")));
        assertEquals(AUDIO.length, new File(other.getFilePath(url("/other.mp3"))).length());
    }

    @Test
    public void itemsAreQueriedAndSetThroughTheBinder() throws Exception {
        AudioCacheController controller = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Each state change broadcasts STATUS_CHANGE with the status name and the key.
        controller.setItemState("k", CacheItem.Status.DOWNLOADING);
        Intent change = await("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra("com.example.app.extra.STATUS"));
        assertEquals("k", change.getStringExtra("com.example.app.extra.FILE"));

        controller.setProgressAndState("k", 40, CacheItem.Status.QUEUED);
        // Index 1, because await also returns the earlier DOWNLOADING change.
        assertEquals("QUEUED", await("STATUS_CHANGE").get(1).getStringExtra("com.example.app.extra.STATUS"));
        // setProgress2 replaces the progress from 40 to 60 and leaves the QUEUED status unchanged.
        controller.setProgress2("k", 60);
        controller.markDownloaded("k", true);
        CacheItem item = controller.getCacheItem("k");
        assertEquals(60, item.progress);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(controller.isInCache("k"));
        assertTrue(controller.hasCachedFile("k"));
        // A key marked downloaded but with no file name yields an empty path rather than null.
        assertEquals("", controller.getFilePath("k"));
        assertFalse(controller.isInCache("unknown"));
        // An unknown key still yields an item object instead of null.
        assertEquals("", controller.getCacheItem("unknown").fileName);

        cachedFile("k", "k.mp3");
        // Once a file name is recorded, the path resolves inside the cache directory.
        assertEquals(new File(controller.getCacheDirectory(), "k.mp3").getPath(), controller.getFilePath("k"));
        assertEquals("k.mp3", controller.getCachedFileName("k"));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        File deletable = cachedFile("http://host/first.mp3", "first.mp3");
        // second is a non-empty directory, so deleting it on eviction fails and produces an ERROR
        // with the unable_to_delete_file message instead of DELETED.
        File undeletable = new File(service.getCacheDirectory(), "second");
        new File(undeletable, "inside").mkdirs();
        service.currentCache.setFileName("http://host/second", "second");
        // first, second and this loop together fill the cache exactly to the default size; with a
        // size of 10, that is first, second and keys 0 through 7.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setItemState("http://host/" + i, CacheItem.Status.READY);
        }
        assertTrue(service.isInCache("http://host/first.mp3"));
        // The two further items evict the two oldest, first and second, while key 0 stays.
        service.setItemState("http://host/more", CacheItem.Status.READY);
        service.setItemState("http://host/more2", CacheItem.Status.READY);

        assertFalse(service.isInCache("http://host/first.mp3"));
        assertFalse(deletable.exists());
        assertEquals(deletable.getPath(), await("DELETED").get(0).getStringExtra("com.example.app.extra.TO_PATH"));
        Intent error = await("ERROR").get(0);
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()), error.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        assertTrue(service.isInCache("http://host/0"));
    }
}
