package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301628_e2414b18ca$18 implements Runnable {

	final Podcast_1620301628_e2414b18ca this$0;

	Podcast_1620301628_e2414b18ca$18(Podcast_1620301628_e2414b18ca podcast_1620301628_e2414b18ca) {
		this$0 = podcast_1620301628_e2414b18ca;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Removes dialog 3 and shows a toast in place of the info dialog.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
