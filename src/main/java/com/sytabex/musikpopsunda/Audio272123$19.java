/*
 * Runnable that removes the owner's progress dialog (3) and shows a long toast saying the track
 * info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272123$19 implements Runnable
{
    Audio272123$19(final Audio272123 audio272123)
    {
        owner = audio272123;
    }

    @Override
    public final void run()
    {
        // Dismiss the progress dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio272123 owner;
}
