/*
 * Runnable holding an outer instance and an AudioItem that shows dialog 2 with only that item's
 * title and description, and blanks every other track-info field.
 */
package com.LanmeRo.Best;

final class Podcast_1620301735_bc1c0bb102$17
    implements Runnable
{
	final Podcast_1620301735_bc1c0bb102 outer;
	final AudioItem item;

	Podcast_1620301735_bc1c0bb102$17(Podcast_1620301735_bc1c0bb102 podcast_1620301735_bc1c0bb102, AudioItem audioitem)
	{
		outer = podcast_1620301735_bc1c0bb102;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast_1620301735_bc1c0bb102.access$4700(outer);
		// Unlike the TrackInfo callback, this calls access$4900 before the fields are filled
		// rather than after.
		Podcast_1620301735_bc1c0bb102.access$4900(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1620301735_bc1c0bb102.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
