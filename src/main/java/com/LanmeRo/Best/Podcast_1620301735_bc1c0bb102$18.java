/*
 * Runnable that, when run, removes dialog 3 from the outer activity and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301735_bc1c0bb102$18
    implements Runnable
{
	final Podcast_1620301735_bc1c0bb102 outer;

	Podcast_1620301735_bc1c0bb102$18(Podcast_1620301735_bc1c0bb102 podcast_1620301735_bc1c0bb102)
	{
		outer = podcast_1620301735_bc1c0bb102;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the same one that the two success paths remove before they open dialog 2.
		outer.removeDialog(3);
		// Failure path: dialog 3 is dismissed.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
