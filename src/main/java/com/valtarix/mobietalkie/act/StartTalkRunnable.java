/*
 * Starts a talk turn: marks the activity as talking, shows the pressed button and sends the server
 * a 97-byte talk request carrying the username and the activity's country. talkStarted and
 * talkingFlag are set before any network work, so the touch listener's release path sees them even
 * if the send fails. On a send error it shows a server-error toast through showMessageRunnable,
 * schedules exit and returns with receivingFlag unchanged.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;

import java.io.DataOutputStream;

final class StartTalkRunnable
    implements Runnable
{
    private VoicingActivity activity;

    StartTalkRunnable(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final void run()
    {
        this.activity.talkStarted = true;
        VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg2);
        this.activity.talkingFlag = true;
        if (!ClientSession.exitIfDisconnected())
        {
            try
            {
                DataOutputStream localDataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());
                // header, then username at 5, country at 35 and two empty fields at 37 and 67
                byte[] arrayOfByte1 = new byte[97];
                arrayOfByte1[0] = ((byte)ClientSession.talkRequestCode);
                arrayOfByte1[1] = 0;
                // 92 is the payload length after the 5-byte header: 30 for the username, 2 for the
                // country at 35 and 36, and 30 each for the fields at 37 and 67, so 5 + 30 + 2 +
                // 30 + 30 = 97.
                arrayOfByte1[2] = 92;
                arrayOfByte1[3] = 0;
                arrayOfByte1[4] = 0;
                byte[] arrayOfByte3;
                // With voiceType 0 the username field is sent as zeros.
                if (ClientSession.voiceType == 0)
                    arrayOfByte3 = "".getBytes("utf-8");
                else
                    arrayOfByte3 = ((MainApplication)this.activity.getApplication()).getCurrentUser().getUsername().getBytes("utf-8");
                // The username must fit in 30 UTF-8 bytes to stay inside its field.
                for (int i = 0; i < arrayOfByte3.length; i++)
                {
                    arrayOfByte1[(i + 5)] = arrayOfByte3[i];
                }
                if (this.activity.myCountry != null)
                {
                    // The country must be at most 2 UTF-8 bytes, or it spills into the field
                    // starting at 37.
                    byte[] countryBytes = this.activity.myCountry.getBytes("utf-8");
                    for (int j = 0; j < countryBytes.length; j++)
                    {
                        arrayOfByte1[(j + 35)] = countryBytes[j];
                    }
                }
                else
                {
                    arrayOfByte1[35] = 0;
                    arrayOfByte1[36] = 0;
                }
                // An empty string encodes to zero bytes, so these loops copy nothing and both
                // 30-byte fields stay zero.
                byte[] arrayOfByte2 = "".getBytes("utf-8");
                for (int k = 0; k < arrayOfByte2.length; k++)
                {
                    arrayOfByte1[(k + 37)] = arrayOfByte2[k];
                }
                byte[] arrayOfByte4 = "".getBytes("utf-8");
                for (int m = 0; m < arrayOfByte4.length; m++)
                {
                    arrayOfByte1[(m + 67)] = arrayOfByte4[m];
                }
                localDataOutputStream.write(arrayOfByte1);
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
                this.activity.toastMessage = this.activity.getString(R.string.lookforfriends_servererror);
                this.activity.handler.post(this.activity.showMessageRunnable);
                ClientSession.scheduleExit(this.activity.getApplicationContext(), true);
                return;
            }
        }
        // Set only after a successful send or when exitIfDisconnected returned true.
        this.activity.receivingFlag = true;
    }
}
