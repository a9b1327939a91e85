/*
 * Runnable that removes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorTask implements java.lang.Runnable {
	final Podcast_1620301674_2569879ef6 outerInstance;

	TrackInfoErrorTask(Podcast_1620301674_2569879ef6 outerInstance) {
		this.outerInstance = outerInstance;
	}

	@Override
	public final void run() {
		outerInstance.removeDialog(3);

		Toast.makeText(outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
