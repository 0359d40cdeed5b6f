/*
 * Drains VoiceRecorder's queue on the thread of the recorder's Handler. It wraps each recorded
 * buffer in a header and sends it over the session's UDP socket to the server. A buffer is removed
 * only after its send succeeds, so an IOException stops the loop and leaves that buffer at the
 * head for the next run. At the end it sets sendScheduled so the recorder posts it again when more
 * audio arrives.
 */
package com.valtarix.mobietalkie.widget;

import com.valtarix.mobietalkie.act.VoicingActivity;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.IOException;
import java.net.DatagramPacket;

final class PacketSender
	implements Runnable
{
	
	private VoiceRecorder recorder;
	
	PacketSender(VoiceRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public final void run()
    {
        do
            try {
                if(recorder.queue.isEmpty())
                    break;
                byte buffer[] = (byte[])recorder.queue.firstElement();
                recorder.sequence = recorder.sequence + 1;
                // With 480-byte buffers, i is 479 and the packet is 45 + 479 = 524 bytes, which is
                // 44 header bytes plus 480. The length field 40 + i = 519 is stored big-endian as
                // 2 and 7.
                int i = buffer.length - 1;
                // 44-byte header (type, length, user name, two 32-bit indices) followed by the audio frame
                byte[] data = new byte[45 + i];
                data[0] = (byte)ClientSession.voiceDataCode;
                data[1] = (byte)((40 + i) / 256);
                data[2] = (byte)((40 + i) % 256);
                data[3] = 0;
                data[4] = 0;
                data[5] = (byte)ClientSession.unreadCount;
                // The name field spans bytes 6 to 35, and unused bytes stay 0.
                byte[] bytesOfUsername = ClientSession.lastUsername.getBytes("utf-8");
                for(int i1 = 0; i1 < bytesOfUsername.length; i1++)
                    data[6 + i1] = bytesOfUsername[i1];
                
                // The two indices are stored little-endian, low byte first; for example, 70000
                // gives 112, 17, 1, 0.
                data[36] = (byte)(ClientSession.userIndex % 65536 % 256);
                data[37] = (byte)(ClientSession.userIndex % 65536 / 256);
                data[38] = (byte)(ClientSession.userIndex / 65536 % 256);
                data[39] = (byte)(ClientSession.userIndex / 16777216);
                data[40] = (byte)(ClientSession.selectedIndex % 65536 % 256);
                data[41] = (byte)(ClientSession.selectedIndex % 65536 / 256);
                data[42] = (byte)(ClientSession.selectedIndex / 65536 % 256);
                data[43] = (byte)(ClientSession.selectedIndex / 16777216);
                for(int i2 = 0; i2 <= i; i2++)
                {
                    data[44 + i2] = buffer[i2];
                    // level ends as the last sample byte divided by 5, a value from -25 to 25, so
                    // the meter reflects only the frame's final byte.
                    recorder.level = data[44 + i2] / 5;
                }

                // The meter is touched only when level is positive: it shows the level while
                // syncing and is reset to 0 otherwise.
                if(recorder.level > 0 && ClientSession.voicingContext != null)
                {
                    if(ClientSession.isSyncing)
                        ((VoicingActivity)ClientSession.voicingContext).setSoundLevel(recorder.level);
                    else
                        ((VoicingActivity)ClientSession.voicingContext).setSoundLevel(0);
                }
                recorder.packet = new DatagramPacket(data, data.length, ClientSession.serverAddress, ClientSession.serverPort);
                ClientSession.udpSocket.send(recorder.packet);
                recorder.queue.removeElementAt(0);
            }
            catch(IOException ioexception) { break; }
        while(true);
        recorder.sendScheduled = true;
    }
}
