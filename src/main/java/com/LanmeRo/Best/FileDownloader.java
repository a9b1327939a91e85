/*
 * Requests run one after another on a single background thread. onStartCommand counts them in
 * pending and records the newest start id, and the worker whose request brings pending to zero
 * stops the service with that id. A cancel only stores a time per uri in cancelTimes; download
 * consults it before connecting, after every read and after the stream closes. Results go out as
 * local broadcasts, built by reply, so they stay within this app's process.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, through TO_PATH.part so a
 * broken download never looks complete. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE), each with FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL
 * action stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {
  static final String ACTION_CANCEL = "com.LanmeRo.Best.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.LanmeRo.Best.FileDownloader.broadcast.";
  private static final String EXTRA = "com.LanmeRo.Best.extra.";
  /**
   * Minimum gap between PROGRESS broadcasts inside the read loop; the PROGRESS sent after the loop
   * ignores it, so a finished download reports its full byte count.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Keyed by FROM_URI; a concurrent map because the main thread writes it in onStartCommand while
   * the worker reads it.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
  /**
   * lastStartId and pending are shared between the main thread and the worker, so each access
   * holds the service's lock.
   */
  private int lastStartId;
  private int pending;

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    synchronized (this) {
      lastStartId = startId;
    }
    // A null intent does nothing beyond updating lastStartId.
    if (intent == null)
      ;
    else if (ACTION_CANCEL.equals(intent.getAction())) {
      String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
      if (fromURI != null)
        cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    } else {
      synchronized (this) {
        ++pending;
      }
      executor.execute(new Runnable() {
        @Override public void run() {
          download(intent);
          synchronized (FileDownloader.this) {
            // The last request to finish stops the service, passing the newest start id seen so
            // far.
            if (--pending == 0)
              stopSelf(lastStartId);
          }
        }
      });
    }
    return START_NOT_STICKY;
  }

  private boolean isCancelled(String fromURI, long timestamp) {
    Long cancelTime = cancelTimes.get(fromURI);
    // A cancel stamped at the same millisecond still applies: a cancel at 1000 stops requests
    // stamped 1000 or earlier but not 1001. A request without TIMESTAMP reads 0 and so is
    // cancelled by any recorded cancel for its uri.
    return (null != cancelTime) && (cancelTime >= timestamp);
  }

  private void download(Intent request) {
    final String fromURI = request.getStringExtra(EXTRA + "FROM_URI");
    final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    final long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    final String cacheFile = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    if (isCancelled(fromURI, timestamp)) {
      send(reply("CANCELLED", fromURI, cacheFile));
      return;
    }
    File target = new File(toPath == null ? "" : toPath);
    File part = new File(target.getPath() + ".part");
    // Only when the target exists and OVERWRITE is false does it skip the network and go straight
    // to DOWNLOADED.
    if (!(target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))) {
      send(reply("DOWNLOADING", fromURI, cacheFile).putExtra(EXTRA + "TO_PATH", toPath));
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(fromURI).openConnection();
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null)
          connection.setRequestProperty("Accept", accept);
        // Any status but 200, such as 206 or an unfollowed redirect, ends in the ERROR branch
        // through the catch below.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        String type = connection.getContentType();
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if ((type != null) && (unacceptable != null)) {
          for (String bad : unacceptable) {
            // A case-insensitive prefix match, so an entry "text/" rejects "text/html;
            // charset=utf-8".
            if (type.toLowerCase().startsWith(bad.toLowerCase()))
              throw new IOException("Unacceptable content type " + type);
          }
        }
        // -1 when the server gives no length; it is sent unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null)
          parent.mkdirs();
        long received = 0;
        long lastReport = 0;
        InputStream in = connection.getInputStream();
        // Bytes go to the .part file; the target only appears through the rename below.
        OutputStream out = new FileOutputStream(part);
        try {
          byte[] buffer = new byte[16384];
          int n;
          while ((n = in.read(buffer)) > 0) {
            // Checked after each read, so a cancel takes hold within one buffer of up to 16384
            // bytes, and those last bytes are dropped.
            if (isCancelled(fromURI, timestamp))
              break;
            out.write(buffer, 0, n);
            received += n;
            long now = System.currentTimeMillis();
            if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
              lastReport = now;
              send(reply("PROGRESS", fromURI, cacheFile).putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "PROGRESS_BYTES", received).putExtra(EXTRA + "TOTAL_BYTES", total));
            }
          }
        } finally {
          out.close();
          in.close();
        }
        // Checked again because the loop also ends at end of stream; a cancel recorded after the
        // last read still discards the finished file.
        if (isCancelled(fromURI, timestamp)) {
          part.delete();
          send(reply("CANCELLED", fromURI, cacheFile));
          return;
        }
        send(reply("PROGRESS", fromURI, cacheFile).putExtra(EXTRA + "TO_PATH", toPath)
          .putExtra(EXTRA + "PROGRESS_BYTES", received).putExtra(EXTRA + "TOTAL_BYTES", total));
        // An existing target (the OVERWRITE case) is deleted before the rename; a failed delete or
        // rename is reported as ERROR.
        if ((target.exists() && !target.delete()) || !part.renameTo(target))
          throw new IOException("Unable to write " + toPath);
      } catch (IOException | RuntimeException e) {
        // Any failure removes the partial file and reports the exception's message, or its
        // toString when the message is null.
        part.delete();
        String message = e.getMessage();
        send(reply("ERROR", fromURI, cacheFile).putExtra(EXTRA + "ERROR_MESSAGE",
          (message != null) ? message : e.toString()));
        return;
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }
    // Reached both after a successful download and when an existing file was kept; AUTOPLAY and
    // AUTOPLAY_INTENT are copied from the request.
    send(reply("DOWNLOADED", fromURI, cacheFile).putExtra(EXTRA + "TO_PATH", toPath)
      .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
      .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
  }

  private static Intent reply(String what, String fromURI, String cacheFile) {
    return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra(EXTRA + "FROM_URI", fromURI)
      .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile);
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    // Discards queued requests, which then send no broadcast, and interrupts the running one.
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service: binding is refused.
    return null;
  }
}
