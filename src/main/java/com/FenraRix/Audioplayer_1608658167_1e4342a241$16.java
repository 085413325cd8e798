package com.FenraRix;

/**
 * Receives load callbacks for one AudioItem and forwards them to its owner.
 */
final class Audioplayer_1608658167_1e4342a241$16 implements AudioLoader.AudioLoadListener
{
    final Audioplayer_1608658167_1e4342a241 owner;
    final AudioItem item;

    Audioplayer_1608658167_1e4342a241$16(Audioplayer_1608658167_1e4342a241 component, AudioItem audioItem)
    {
        owner = component;
        item = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult audioResult)
    {
        owner.onAudioLoaded(item, audioResult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (i == -3 || i == -1) {
            owner.errorMessage = s;
        }
    }
}
