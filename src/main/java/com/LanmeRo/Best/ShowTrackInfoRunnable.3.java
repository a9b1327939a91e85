/*
 * Shows dialog 2 for an AudioItem using only its title and description, blanking the other track
 * fields.
 */
package com.LanmeRo.Best;

final class ShowTrackInfoRunnable implements Runnable {

    private Podcast_1620301684_a9d051f485 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast_1620301684_a9d051f485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike ShowTrackInfoCallback, this prepares the dialog before the fields are set and
        // built.
        owner.prepareTrackInfoDialog();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.buildTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
