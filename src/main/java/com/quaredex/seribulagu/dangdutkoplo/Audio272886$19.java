package com.quaredex.seribulagu.dangdutkoplo;

import android.widget.Toast;

final class Audio272886$19 implements Runnable
{
    final Audio272886 outer;

    Audio272886$19(Audio272886 this$0)
    {
        this.outer = this$0;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the toast is not shown behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
