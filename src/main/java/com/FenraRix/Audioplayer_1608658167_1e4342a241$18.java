package com.FenraRix;

/**
 * Same result as the listener with no TrackInfo: title and description from the item, every other
 * field empty.
 */
final class Audioplayer_1608658167_1e4342a241$18 implements Runnable
{
    final Audioplayer_1608658167_1e4342a241 owner;
    final AudioItem item;

    Audioplayer_1608658167_1e4342a241$18(Audioplayer_1608658167_1e4342a241 component, AudioItem audioItem)
    {
        owner = component;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopLoadingTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.postInvalidate();
        // Dialog 2 is shown only after trackInfoReady is set.
        owner.showDialog(2);
    }
}
