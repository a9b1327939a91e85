/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301646_399b096c30$18 implements Runnable {

	final Podcast_1620301646_399b096c30 this$0;

	Podcast_1620301646_399b096c30$18(Podcast_1620301646_399b096c30 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
