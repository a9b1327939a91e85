/*
 * Starts PodcastHost on port 0 serving stubs/episodes and reads the episode back through the URL
 * that host.url builds. The bytes must match the file on disk, and stop runs in finally so the
 * host shuts down even when the comparison fails.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertArrayEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import podcasthost.PodcastHost;

public class PodcastHostTest {

    @Test
    public void servesAnEpisodeFile() throws Exception {
        Path episode = Paths.get("stubs/episodes/episode.mp3");
        PodcastHost host = PodcastHost.start(0, episode.getParent(), episode);
        try (InputStream in = new URL(host.url("/episodes/episode.mp3")).openStream()) {
            assertArrayEquals(Files.readAllBytes(episode), in.readAllBytes());
        } finally {
            host.stop();
        }
    }
}
