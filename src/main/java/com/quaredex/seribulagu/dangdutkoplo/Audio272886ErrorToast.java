/*
 * Runnable that reports a failed track info lookup by removing the outer activity's progress
 * dialog and showing a long toast with the unable_to_get_track_info string.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.widget.Toast;

final class Audio272886ErrorToast implements Runnable
{
    final Audio272886 outer;

    Audio272886ErrorToast(Audio272886 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(Audio272886.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is closed first so the toast is not shown behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
