/*
 * Calls refreshFromOther on ClientSession.backgroundContext when it is non-null and does nothing
 * otherwise; that context must be a RoomChatActivity or the cast throws.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;

final class RoomChatRefreshRunnable
    implements Runnable
{
    private VoicingActivity activity;

    RoomChatRefreshRunnable(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final void run()
    {
        if (ClientSession.backgroundContext != null)
            ((RoomChatActivity)ClientSession.backgroundContext).refreshFromOther();
    }
}
