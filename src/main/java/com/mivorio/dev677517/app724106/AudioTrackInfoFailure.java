/*
 * Runnable that ends a failed track info request on the owner screen, removing its
 * getting-track-info dialog and then showing a long error toast.
 */
package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class AudioTrackInfoFailure
implements Runnable
{
    final Audio243525 owner;

    AudioTrackInfoFailure(Audio243525 audio243525)
    {
        owner = audio243525;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio243525.DIALOG_GETTING_TRACK_INFO);
        // Dismisses the progress dialog first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
