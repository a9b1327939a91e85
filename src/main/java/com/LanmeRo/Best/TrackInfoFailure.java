/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Podcast_1620301738_0f21a8c1dc owner;

    TrackInfoFailure(
    		final Podcast_1620301738_0f21a8c1dc owner) {
    	this.owner = owner;
    }
 
	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
