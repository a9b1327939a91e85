/*
 * Clears dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorRunnable 
implements Runnable 
{
	final Podcast_1620301624_2288e1a6ac podcast;

	TrackInfoErrorRunnable(Podcast_1620301624_2288e1a6ac podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
