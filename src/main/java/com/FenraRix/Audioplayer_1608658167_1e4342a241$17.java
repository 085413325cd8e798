package com.FenraRix;

/**
 * Fills the owner's track fields for one AudioItem once track info arrives, then swaps dialog 3
 * for dialog 2.
 */
final class Audioplayer_1608658167_1e4342a241$17 implements TrackInfoListener
{
    final Audioplayer_1608658167_1e4342a241 owner;
    final AudioItem item;

    Audioplayer_1608658167_1e4342a241$17(Audioplayer_1608658167_1e4342a241 component, AudioItem audioItem)
    {
        owner = component;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopLoadingTrackInfo();
        owner.trackTitle = item.title;
        // With no info, artist, album and year are set empty so values from a previous track are
        // not shown.
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        // Title and description always come from the item, never from the TrackInfo.
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        // The ready flag is set only after every field and updateTrackInfo, just before redrawing
        // and showing dialog 2.
        owner.trackInfoReady = true;
        owner.postInvalidate();
        owner.showDialog(2);
    }
}
