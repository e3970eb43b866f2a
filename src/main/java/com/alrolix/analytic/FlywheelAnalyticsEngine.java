/*
 * Queues analytics events in memory and uploads them in batches as gzipped JSON over HTTP, keeping
 * batches that fail to upload as files and retrying them later. track adds events to a
 * lock-guarded cache, and flushRunnable drains it on the single network thread, either every
 * minute or as soon as the cache reaches its size limit. performFlush splits each drained batch
 * into compressed buffers and posts them one by one; failed buffers go to saveEvents, which writes
 * them into the pending directory on the file thread. Each successful post queues
 * fileFlusherRunnable, which resends up to five pending files and deletes each one the server
 * accepts. The isFlushing flag keeps flushes from overlapping, and destroy stops both executors.
 */
package com.alrolix.analytic;

import android.text.TextUtils;
import android.util.Pair;

import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.utils.FWOkHttpClient;
import com.rensato.utils.NamedAndPrioritizedThreadFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import okio.Sink;

/**
 * Tracks Events to the Analytics Server.
 *
 *
 * Execution tasks:
 *
 * The Analytics Engine runs analytics tasks in two executors.
 *
 * 1. The networkRequestExecutor handles events.  It manages the in-memory cache of events and is
 * responsible for creating the list of gzipped buffers and posting the http requests to endpoint.
 *
 * 2. The fileFlusherExecutor handles writing events to and reading events from the file system.
 */

public class FlywheelAnalyticsEngine {

    private static final String TAG = "FlywheelAnalyticsEngine";
    public static final String STAGING_SERVER_URL = "https://staging-analytics-api.rideco.example";
    public static final String ACCEPTANCE_SERVER_URL = "https://acceptance-analytics-api.rideco.example";
    public static final String PROD_SERVER_URL = "https://analytics-api.rideco.example";

    // Constants
    static final String PROP_NAME = "properties";

    // constants
    private static final String RESOURCE = "events";
    private static final String PENDING_DIR = "pendingevents";
    /**
     * Number of cached events at which pushToCache asks for an immediate flush instead of waiting
     * for the timer.
     */
    private static final int DEFAULT_CACHE_LIMIT = 20;
    /**
     * Both the first delay and the gap between scheduled flushes, in milliseconds; with a fixed
     * delay the next run starts one minute after the previous one ends.
     */
    static final private long DEFAULT_FLUSH_INTERVAL = 60 * 1000;
    /**
     * When the pending directory's volume has less usable space than this, ensureFreeSpace deletes
     * old pending files before a new one is written.
     */
    private static final int FIFTY_MB = 50 * 1024 * 1024; //50mb
    private static final String FILE_EXT = ".agz";
    /**
     * Cap on files submitted per fileFlusherRunnable pass; a full batch re-queues the runnable so
     * larger backlogs drain over several passes.
     */
    private static final int MAX_FILES_IN_ONE_BATCH = 5;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // Members
    // URl of endoint. It depends on environment.
    private String analyticsURL = PROD_SERVER_URL;
    private final Object lock = new Object();
    /**
     * Shared between track callers and the network thread, so every read and write holds lock.
     */
    private final ArrayList<AnalyticsEvent> cache = new ArrayList<>();
    /**
     * Set by the flush that wins compareAndSet and cleared in onFlushFinished, so only one
     * performFlush runs at a time.
     */
    private AtomicBoolean isFlushing = new AtomicBoolean();
    private int flushCount = 0;
    /**
     * Starts at a random value and goes up by one per non-empty flush; each event in the batch
     * carries the new value as i_batchnum.
     */
    private int batchCount = new Random().nextInt();
    // http client
    private final OkHttpClient okclient;
    private final AnalyticPropertiesBuilder mAnalyticPropertiesBuilder = new AnalyticPropertiesBuilder();


    /**
     * This executor handles all network requests.
     */
    private final ScheduledExecutorService networkRequestsExecutor;

    /**
     * This executor is used to schedule read/write file operations
     */
    private final ExecutorService fileFlusherExecutor;


    /**
     * The implementation of the scheduled network event POST.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Any exception is caught and logged here, because an exception escaping a
            // scheduleWithFixedDelay task would cancel all later scheduled flushes.
            try {
                flush();
            } catch (Exception e) {
                LogService.e(TAG, "Error while flushing", e);
            }

        }
    };

    /**
     * The runnable that is responsible for reading pending input files and sending them to the server
     *
     */
    private final Runnable fileFlusherRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the file thread; if the directory has never been created there is nothing to
            // resend.
            File pendingdir = getPendingEventsDir();
            if (!pendingdir.exists()) {
                return;
            }
            File[] files = pendingdir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.canRead();
                }
            });
            if (files != null) {
                // Takes the first files in the order listFiles returns them, which is not sorted,
                // so these are not necessarily the oldest.
                int filesCount = files.length >= MAX_FILES_IN_ONE_BATCH ? MAX_FILES_IN_ONE_BATCH : files.length;
                for (int i = 0; i < filesCount; i++) {
                    final File file = files[i];
                    // True only for the fifth file, so the pass continues only when the batch was
                    // full; with three files, none of them re-queues the runnable.
                    final boolean continueWhenDone = i == MAX_FILES_IN_ONE_BATCH - 1;
                    fileFlusherExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            submitFile(file, continueWhenDone);
                        }
                    });
                }
            }
        }

        // Deletes the file only when it is malformed or the server accepts it; a failed response
        // or a socket error leaves it in place for a later pass.
        private void submitFile(File efile, boolean continueWhenDone) {
            LogService.d(TAG, "Uploading analytics file:" + efile.getName());
            String filename = efile.getName();
            // saveEvents always names files with FILE_EXT, so any other name or a zero-length file
            // is not an upload and is discarded.
            if (!filename.endsWith(FILE_EXT) || efile.length() == 0) {
                //don't send empty file or file with not proper extension
                LogService.d(TAG, "Deleting bad file efile: " + efile.getName());
                efile.delete();
                return;
            }

            // The file already holds a gzipped JSON body, so it is sent as is, with the header
            // telling the server to decompress it.
            Request request = new Request.Builder()
                    .url(analyticsURL + "/" + RESOURCE)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, efile))
                    .header("Content-Encoding", "gzip")
                    .build();
            try {
                Response resp = okclient.newCall(request).execute();
                // Closing the body returns the connection to the client's pool even though the
                // content is never read.
                if (resp.body() != null) {
                    resp.body().close();
                }
                if (!resp.isSuccessful()) {
                    LogService.d(TAG, "Unable to send efile" + filename);
                    return;
                }
                //file sent, deleting
                LogService.d(TAG, "Deleting file efile: " + filename);
                efile.delete();
                //give this runnable another runtime
                if (continueWhenDone) {
                    fileFlusherExecutor.execute(fileFlusherRunnable);
                }
            } catch (SocketException se) {
                LogService.d(TAG, "Unable to send efile. Network problems. Will retry: " + efile.getName(), se);
                return;
            } catch (SocketTimeoutException ste) {
                LogService.d(TAG, "Unable to send efile. Network problems. Will retry: " + efile.getName(), ste);
                return;
            } catch (Exception e) {
                // Other failures are reported to Crashlytics and the file is kept, because it is
                // deleted only after a successful response.
                FirebaseCrashlytics.getInstance().recordException(e);
                LogService.e(TAG, "Unable to send efile. Unexpected exception" + efile.getName(), e);
            }
        }

    };


    public FlywheelAnalyticsEngine() {
        LogService.d(TAG, "FlywheelAnalyticsEngine()");
        // The interceptor tags every request with the app version; updateEnvironment must run
        // before any upload so analyticsURL points at the right server.
        okclient = new OkHttpClient.Builder()
                .addInterceptor(new FWOkHttpClient.RequestInterceptor("OkFWPassenger - " + BuildConfig.VERSION))
                .build();
        updateEnvironment();

        fileFlusherExecutor = Executors.newSingleThreadExecutor(new NamedAndPrioritizedThreadFactory("analytics-fileio", 2));
        networkRequestsExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedAndPrioritizedThreadFactory("analytics-network",
                        3));
        // Flushes run on the same single thread as the immediate flushes from scheduleFlushNow, so
        // the two never run at the same time.
        networkRequestsExecutor.scheduleWithFixedDelay(flushRunnable, DEFAULT_FLUSH_INTERVAL, DEFAULT_FLUSH_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void track(AnalyticsEvent event) {
        pushToCache(event);
    }


    /**
     * Called on the network thread with the buffers that could not be sent; the disk writes run on
     * the file thread so the network thread is not blocked by I/O.
     */
    private void saveEvents(final List<Buffer> events_to_flush) {
        if (events_to_flush == null || events_to_flush.size() == 0) {
            return;
        }


        LogService.d(TAG, "flush fails:" + events_to_flush.size());
        fileFlusherExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long timeMillis = System.currentTimeMillis();
                for (int i = 0; i < events_to_flush.size(); i++) {
                    // Each name is the save time plus the buffer's index, for example
                    // 1700000000000-0.agz and 1700000000000-1.agz for two failed buffers, so
                    // buffers from one flush never overwrite each other.
                    String name = Long.toString(timeMillis) + "-" + Integer.toString(i) + FILE_EXT;
                    //fire and forget. write one events buffer to file.
                    writeEventsToFile(events_to_flush.get(i), name);
                }
            }
        });
    }

    /**
     * Pending files live under the app's cache directory, which Android may clear on its own when
     * storage runs low.
     */
    private static File getPendingEventsDir() {
        return new File(App.getContext().getCacheDir(), PENDING_DIR);
    }

    /**
     * Write contents of buffer to file
     *
     * @param mEventsbuffer HTTP body buffer, already gzipped
     * @param name          name of the target file
     */
    private void writeEventsToFile(Buffer mEventsbuffer, String name) {
        //for debug purpose only.
        if (mEventsbuffer.size() == 0) {
            LogService.e(TAG, "Trying to save an empty buffer?", null);
        }
        // mkdirs is needed on the first save because fileFlusherRunnable treats a missing
        // directory as having nothing to send.
        File cloudEventsDir = getPendingEventsDir();
        cloudEventsDir.mkdirs();
        if (!ensureFreeSpace(cloudEventsDir)) {
            LogService.d(TAG, "Unable to write analytics events to disk since disk is close to full");
            return;
        }
        try {
            File file = new File(cloudEventsDir, name);
            Sink sink = Okio.sink(file);
            try {
                // readAll drains the buffer into the file, so the buffer is empty afterwards and
                // each buffer can be saved only once.
                mEventsbuffer.readAll(sink);
                sink.flush();
            } finally {
                sink.close();
            }
        } catch (IOException e) {
            LogService.e(TAG, "Error saving flushed events", e);
        }
    }

    /**
     * Method that tries to delete older files to make room for current flush
     *
     * @param dir - EvensPendingDir
     * @return - true when we free up some space, false otherwise
     */
    private boolean ensureFreeSpace(File dir) {
        //not enough space on disk?
        if (dir.getUsableSpace() < FIFTY_MB) {
            // Only writable plain files can be deleted to make room.
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.canWrite();
                }
            });
            if (files == null || files.length == 0) {
                return false;
            }
            boolean filesdeleted = false;
            // Sorts oldest first by modification time, so the earliest saved batches are the first
            // to be given up.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
            });
            for (int i = 0; i < Math.min(files.length, 10); i++) {
                // Once one delete succeeds, filesdeleted is true and the short-circuit skips
                // delete on the rest, so at most one file is removed even though up to ten are
                // visited.
                if (!filesdeleted && !files[i].delete()) {
                    filesdeleted = false;
                } else {
                    filesdeleted = true;
                }
            }
            //free space was created
            return filesdeleted;
        }
        //there is enough space on device
        return true;
    }

    /**
     * Called from pushToCache when the cache is full; after destroy the executor rejects the task,
     * and the exception is logged instead of being passed to the tracking caller.
     */
    public void scheduleFlushNow() {
        try {
            networkRequestsExecutor.execute(flushRunnable);
        } catch (RuntimeException e) {
            // Throws RejectedExecutionException when the executor is already shut down
            LogService.e(TAG, "Could not schedule analytics buffer flush. Already shutting down?", e);
        }
    }

    /**
     * If a flush is already running, this request is dropped; the events stay cached until the
     * next scheduled or triggered flush.
     */
    private void flush() {
        if (isFlushing.compareAndSet(false, true)) {
            performFlush();
        } else {
            LogService.d(TAG, "flush() Already flushing ... flush count is: flushCount: " + flushCount);
        }
    }


    private void pushToCache(AnalyticsEvent event) {
        synchronized (lock) {
            cache.add(event);
        }

        //check if list is good for flushed
        if (getCacheSize() >= DEFAULT_CACHE_LIMIT) {
            scheduleFlushNow();
        }
    }


    private int getCacheSize() {
        synchronized (lock) {
            return cache.size();
        }
    }


    private void onFlushFinished() {
        // Runs from performFlush's finally block, so the flag is cleared even when a flush returns
        // early or throws.
        flushCount = 0;
        if (isFlushing.getAndSet(false) == false) {
            LogService.e(TAG, "Bad stuff happened. We should be in the middle of a flush here", null);
        }
    }

    /**
     * All events in one flush share the same i_batchnum and record the flush's total event count
     * as i_batchsize, so the server can group and check them.
     */
    private void addBatchPropertiesToEvents(ArrayList<AnalyticsEvent> elist) {
        //add batch properties
        List<Pair<String, Object>> deviceProperties = getDeviceProperties();
        batchCount++;
        FirebaseCrashlytics.getInstance().setCustomKey("metrics_batch_count", batchCount);
        int totalcount = elist.size();
        for (AnalyticsEvent e : elist) {
            for (Pair<String, Object> p : deviceProperties) {
                e.addProp(p.first, p.second);
            }
            e.addProp("i_batchnum", batchCount);
            e.addProp("i_batchsize", totalcount);
        }
    }

    private void performFlush() {
        // Guards against being called without the flag set; flush is the only caller and sets it
        // first.
        if (!isFlushing.get()) {
            LogService.d(TAG, "Bad stuff happened. We should be in the middle of a flush here. Do nothing");
            return;
        }

        try {
            ArrayList<AnalyticsEvent> elist;
            synchronized (lock) {
                // we copy the contents of the list
                elist = (ArrayList<AnalyticsEvent>) cache.clone();
                cache.clear();
            }

            flushCount = elist.size();
            LogService.d(TAG, "flushCount:" + flushCount);
            if (flushCount == 0) {
                return;
            }

            addBatchPropertiesToEvents(elist);


            /**
             * Writing events to buffer compressed by gzip.
             * If buffer size went above 4K we close writing buffer by gzip and close json document
             * by sign "]}"(thus buffer is an valid JSON). We will write to the new Buffer then.
             * After this operation the buffers are sent one by one to API servers.
             * Buffers that could not be sent are saved to disk.
             */
            ArrayList<Buffer> buffers = new ArrayList<>();
            Buffer mEventsBuffer = new Buffer();
            buffers.add(mEventsBuffer);
            JsonWriter writer;

            try {
                writer = startJsonWriter(mEventsBuffer);
                // Writing compressed JSON into the current buffer; each buffer holds one complete
                // {"events":[...]} document.
                for (int i = 0; i < elist.size(); i++) {
                    AnalyticsEvent event = elist.get(i);
                    event.writeTo(writer);
                    // The size is checked only after events 0, 25, 50 and so on, once flush has
                    // pushed pending text into the buffer; with 60 events a new buffer starts
                    // after event 25 or 50 only if the current one is then over 4096 bytes.
                    if (0 == i % 25) {
                        writer.flush();
                        if (mEventsBuffer.size() > 4 * 1024) {
                            endJsonWriter(writer);
                            mEventsBuffer = new Buffer();
                            buffers.add(mEventsBuffer);
                            writer = startJsonWriter(mEventsBuffer);
                        }
                    }
                }
                endJsonWriter(writer);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // On a serialization error the drained events are neither sent nor saved, and the
                // finally block still clears the flushing flag.
                return;
            }
            elist.clear();

            /**
             * sending body buffers. the part below wont be executed in case of error
             */
            ArrayList<Buffer> buffersToSave = new ArrayList<>();
            for (final Buffer buf : buffers) {
                if (buf.size() == 0) {
                    //we will not send empty buffer
                    continue;
                }
                // The request body drains buf as it is written, so a copy is made first; that copy
                // is what saveEvents writes if the upload fails.
                Buffer savebuffer = buf.clone();

                Request request = new Request.Builder()
                        .url(analyticsURL + "/" + RESOURCE)
                        .header("Content-Encoding", "gzip")
                        .post(new OkioSourceRequestBody(buf))
                        .build();
                try {
                    Response response = okclient.newCall(request).execute();
                    if (response.body() != null) {
                        response.body().close();
                    }
                    // A non-2xx status and an IOException are handled the same way: the copy is
                    // kept and the loop moves on to the next buffer.
                    if (!response.isSuccessful()) {
                        buffersToSave.add(savebuffer);
                        continue;
                    }
                    // Upload succeeded, so also try to upload the pending event files.
                    try {
                        // Each successful post is taken as a sign the network works, so pending
                        // files are retried; after destroy, shutdownNow makes this throw, and that
                        // exception is ignored.
                        fileFlusherExecutor.execute(fileFlusherRunnable);
                    } catch (RejectedExecutionException rej) {
                        //ignore
                    }
                } catch (IOException e) {
                    buffersToSave.add(savebuffer);
                }
            }

            saveEvents(buffersToSave);
        } finally {
            onFlushFinished();
        }
    }


    /**
     * Closes the array and the object opened by startJsonWriter; closing the writer also finishes
     * the gzip stream, so the buffer holds a complete gzip member.
     */
    private static void endJsonWriter(JsonWriter writer) throws IOException {
        writer.endArray();
        writer.endObject();
        writer.flush();
        writer.close();
    }

    private static JsonWriter startJsonWriter(Buffer buf) throws IOException {
        // Text goes through a 32 KB BufferedWriter, a UTF-8 encoder and GzipSink into buf, so buf
        // only ever receives compressed bytes.
        JsonWriter writer = new JsonWriter(
                new BufferedWriter(
                        new OutputStreamWriter(
                                Okio.buffer(new GzipSink(buf)).outputStream(),
                                Charset.forName("UTF-8")
                        ), 32768)
        );
        writer.beginObject();
        writer.name(RESOURCE).beginArray();
        return writer;
    }

    public void destroy() {
        // The network executor gets shutdown, so a flush already queued may still run, while
        // shutdownNow drops queued file tasks and interrupts the one running; each then gets up to
        // two seconds to finish.
        networkRequestsExecutor.shutdown();
        fileFlusherExecutor.shutdownNow();
        try {
            fileFlusherExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        }
        try {
            networkRequestsExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * @return A list of device properties common for all events
     */
    private static List<Pair<String, Object>> getDeviceProperties() {
        // Because this list is empty, addBatchPropertiesToEvents adds only the batch number and
        // size.
        return Collections.emptyList();
    }


    /**
     * Class that contain HTTP request body
     */
    private static class OkioSourceRequestBody extends RequestBody {
        private final Buffer buffer;

        private OkioSourceRequestBody(Buffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public long contentLength() throws IOException {
            // The length is read before writeTo drains the buffer, so it matches the bytes that
            // are sent.
            return buffer.size();
        }

        @Override
        public MediaType contentType() {
            return JSON_MEDIA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            long size = buffer.size();
            // writeAll moves every byte out of the buffer, so a second write of this body would
            // send nothing.
            long totalRead = bufferedSink.writeAll(buffer);
            if (totalRead != 0 && totalRead != size) {
                LogService.e(TAG, "Not able to write full buffer to sink. read=" + totalRead + ",initial=" + size, null);
            }
        }
    }

    public void updateEnvironment() {
        // Reset to prod first so an unknown or changed server URL falls back to prod, except that a
        // debuggable build pointed at a local (plain http) server sends its events there.
        this.analyticsURL = PROD_SERVER_URL;
        String serverURL = Account.getInstance().getServerURL();
        if (BuildConfig.isDebuggable && serverURL.startsWith("http:")) {
            // Trailing slashes are stripped so that appending "/events" does not produce a double
            // slash.
            this.analyticsURL = serverURL.replaceAll("/+$", "");
            LogService.d(TAG, "Environment: " + serverURL);
        } else if ("https://mobile-acceptance.rideapp.example".equals(serverURL)) {
            this.analyticsURL = ACCEPTANCE_SERVER_URL;
            LogService.d(TAG, "Environment: acceptance");
        } else if ("https://mobile-staging.rideapp.example".equals(serverURL)) {
            this.analyticsURL = STAGING_SERVER_URL;
            LogService.d(TAG, "Environment: staging");
        } else {
            LogService.d(TAG, "Environment: prod");
        }
    }

    public void track(String eType, String name, Object... props) {
        AnalyticsEvent event = mAnalyticPropertiesBuilder.newEvent();
        event.add("event_type", eType);
        event.add("component", name);
        try {
            // props alternate key and value: ("screen", "home", "count", 3) adds two properties.
            // With an odd count, or a null key, the exception is caught after the earlier pairs
            // were added, and the event is still tracked.
            for (int pos = 0; pos < props.length; pos += 2) {
                event.addProp(props[pos].toString(), props[pos + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        track(event);
    }

    public void trackError(String eType, String name, String... props) {
        AnalyticsEvent event = mAnalyticPropertiesBuilder.newEvent();
        event.add("event_type", eType);
        event.add("component", name);

        event.addProp("success", false);

        // Only the first vararg is used, as the error message; the others are ignored, and an
        // empty first value adds no err_msg.
        if (props != null && props.length > 0 && !TextUtils.isEmpty(props[0])) {
            event.addProp("err_msg", props[0]);
        }

        track(event);
    }
}
