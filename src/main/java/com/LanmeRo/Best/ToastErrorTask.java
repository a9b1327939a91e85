package com.LanmeRo.Best;

import android.widget.Toast;

/**
 * Task to display an error message about track info not being available.
 *
 */
final class ToastErrorTask implements Runnable {
    private final Podcast_1620301638_860b884b3f owner;

    ToastErrorTask(Podcast_1620301638_860b884b3f owner) {
	    this.owner = owner;
	}

	@Override
	public void run() {
		// Removes dialog 3 first, the same step the track info tasks take.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
					.show();
	}
}
