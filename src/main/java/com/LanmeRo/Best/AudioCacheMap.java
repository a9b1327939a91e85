package com.LanmeRo.Best;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the episode's uri: the state, the saved progress,
 * the name of the downloaded file under the root folder and whether that file is kept. At most
 * capacity entries are held; the least recently used one beyond that is dropped together with its
 * downloaded file, and deleteResultListener hears how that went.
 */
public class AudioCacheMap implements CacheSnapshot {

  public interface DeleteResultListener {
    void onDeleteResult(String fromURI, String toPath, boolean success);
  }

  /** A shared empty map; it never gets listeners. */
  public static final AudioCacheMap DEFAULT = new AudioCacheMap(1024, null);

  public CacheSnapshot.StatusListener statusListener;
  public DeleteResultListener deleteResultListener;

  private final Map<String, CacheItem> items;
  private final Map<String, Integer> progress = new HashMap<String, Integer>();

  public AudioCacheMap(final int capacity, DeleteResultListener listener) {
    deleteResultListener = listener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity)
          return false;
        progress.remove(eldest.getKey());
        if (eldest.getValue().retained) {
          File file = new File(getRootDir(), eldest.getValue().fileName);
          boolean success = file.delete() || !file.exists();
          if (null != deleteResultListener)
            deleteResultListener.onDeleteResult(eldest.getKey(), file.getPath(), success);
        }
        return true;
      }
    };
  }

  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (null == item) {
      item = new CacheItem();
      item.fileName = getFileKey(key);
      items.put(key, item);
    }
    return item;
  }

  /** Takes over the other map's entries; where both hold a key, the other's entry wins. */
  public synchronized void merge(AudioCacheMap other) {
    if ((null == other) || (other == this))
      return;
    synchronized (other) {
      items.putAll(other.items);
      progress.putAll(other.progress);
    }
  }

  /** True when the key's downloaded file is kept and on disk, so it can be played or deleted. */
  public synchronized boolean isAvailable(String key) {
    return isCached(key) && new File(getPath(key)).exists();
  }

  public synchronized void setStatus(String key, CacheItem.CacheState newState) {
    if (key == null)
      return;
    CacheItem item = entry(key);
    if (item.state == newState)
      return;
    item.state = newState;
    if (null != statusListener)
      statusListener.onStatusChanged(key, newState);
  }

  @Override
  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = (key == null) ? null : items.get(key);
    return (null == item) ? CacheItem.CacheState.NONE : item.state;
  }

  /** Marks the key's downloaded file as kept (true) or gone (false). */
  public synchronized void setCached(String key, boolean cached) {
    if (key != null)
      entry(key).retained = cached;
  }

  /** True when the key's file has been downloaded and is kept. */
  public synchronized boolean isCached(String key) {
    CacheItem item = (key == null) ? null : items.get(key);
    return (null != item) && item.retained;
  }

  /** The full path of the key's file; the key may also be a cache item's file name. */
  public synchronized String getPath(String key) {
    return new File(getRootDir(), getFileKey(key)).getPath();
  }

  public synchronized void setPath(String key, String path) {
    if ((key != null) && (path != null))
      entry(key).fileName = new File(path).getName();
  }

  /** The path a download of fromURI goes to: a name made from the uri, under the root folder. */
  public String getNew(String fromURI) {
    return new File(getRootDir(), nameFor(fromURI)).getPath();
  }

  public String getRootDir() {
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
  }

  /** The file name of the key's entry; a key without an entry gets the name a download would. */
  public synchronized String getFileKey(String key) {
    CacheItem item = (key == null) ? null : items.get(key);
    if ((null != item) && (item.fileName != null))
      return item.fileName;
    return nameFor(key);
  }

  public synchronized CacheItem getCacheItem(String key) {
    CacheItem item = (key == null) ? null : items.get(key);
    return (null == item) ? CacheItem.empty() : item;
  }

  @Override
  public synchronized int getProgress(String key) {
    Integer value = (key == null) ? null : progress.get(key);
    return (null == value) ? 0 : value;
  }

  public synchronized void setProgress(String key, int newProgress) {
    if (key == null)
      return;
    entry(key);
    progress.put(key, newProgress);
  }

  public synchronized void setProgressAndStatus(String key, int newProgress,
    CacheItem.CacheState newState)
  {
    setProgress(key, newProgress);
    setStatus(key, newState);
  }

  /**
   * A plain name (no slash) stays as it is; a uri becomes a hash of it plus the extension of its
   * last path segment, so one uri always maps to one file.
   */
  private static String nameFor(String key) {
    if (key == null)
      return "";
    if (key.indexOf('/') < 0)
      return key;
    String last = key.substring(key.lastIndexOf('/') + 1);
    int query = last.indexOf('?');
    if (query >= 0)
      last = last.substring(0, query);
    int dot = last.lastIndexOf('.');
    String ext = ((dot >= 0) && (last.length() - dot <= 6)) ? last.substring(dot) : "";
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
      StringBuilder name = new StringBuilder();
      for (int i = 0; i < 10; i++)
        name.append(String.format("%02x", digest[i]));
      return name.append(ext).toString();
    } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
      return Integer.toHexString(key.hashCode()) + ext;
    }
  }

  /** The entries as JSON, for AudioCacheSaver. */
  synchronized JSONObject toJson() throws JSONException {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      JSONObject o = new JSONObject();
      o.put("key", e.getKey());
      o.put("fileName", e.getValue().fileName);
      o.put("state", e.getValue().state.name());
      o.put("retained", e.getValue().retained);
      o.put("progress", getProgress(e.getKey()));
      array.put(o);
    }
    return new JSONObject().put("items", array);
  }

  /** A map filled from what toJson wrote, for AudioCacheLoader. */
  static AudioCacheMap fromJson(JSONObject json) throws JSONException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    JSONArray array = json.getJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      String key = o.getString("key");
      CacheItem item = map.entry(key);
      item.fileName = o.optString("fileName", item.fileName);
      item.state = CacheItem.CacheState.valueOf(o.getString("state"));
      item.retained = o.getBoolean("retained");
      map.progress.put(key, o.getInt("progress"));
    }
    return map;
  }
}
