package com.LanmeRo.Best;

/**
 * A live stream server's status: the figures of its status line (the /7.html page), in the page's order
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class StationInfo {
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 = offline (no source), anything else = online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StationInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no station data"; callers compare it by identity. */
    static StationInfo empty() {
        return EMPTY;
    }

    /** The song playing, "" when none; never null. */
    String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when it holds no status line. */
    static StationInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StationInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
