/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301693_cd1af91a36$18 implements Runnable {
	final Podcast_1620301693_cd1af91a36 outer;

	Podcast_1620301693_cd1af91a36$18(Podcast_1620301693_cd1af91a36 aThis) {
		this.outer = aThis;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
