/*
 * Background thread that reads the voice session socket and splits the byte stream into packets of
 * a five-byte header plus body. Each complete packet at the front of a 4096-byte buffer goes to
 * VoicingActivity.handlePacket, then its bytes are shifted out so the next one starts at index 0.
 * A trailing partial packet is kept, and the next read appends after it. Parsing state lives in
 * ClientSession statics shared with other code, and the loop ends at end of stream or on a read
 * error.
 */
package com.valtarix.mobietalkie.act;

import java.io.DataInputStream;
import java.io.IOException;

import com.valtarix.mobietalkie.common.ClientSession;

final class SocketReaderThread extends Thread
{
	
	private VoicingActivity activity;
	
	SocketReaderThread(VoicingActivity activity) {
		super();
		this.activity = activity;
	}

	public void run() 
	{
		
		DataInputStream reader = null;
		try{
			// A reader opens only while the session is connected; otherwise the thread returns at
			// once.
			if (!ClientSession.exitIfDisconnected()){
				reader = new DataInputStream(ClientSession.socket.getInputStream());
			}
			if (reader == null)
				return;
		}catch (IOException e){
			e.printStackTrace();
			return;
		}
		
	    byte[] buff = new byte[4096];
    
	    int kept = 0;// bytes of an unfinished packet left at the front of buff
	    
	    while (true){
	    	try
	    	{
	    		// Reads append after the kept bytes, so an unfinished packet stays at the front of
	    		// buff.
	    		ClientSession.packetLength = reader.read(buff, kept, buff.length - kept);
	    	}catch(IOException e){ e.printStackTrace();break;}
    	
	    	if(ClientSession.packetLength==-1)
	    		break;
	    	// packetLength now counts every unprocessed byte in buff, the kept ones included.
	    	ClientSession.packetLength += kept;
    	
	    	// Fewer than five bytes cannot hold a header, so they wait for the next read.
	    	while(ClientSession.packetLength >= 5)//HEAD_LEN
	    	{
	    		int value = 0;
		    	// While a packet is being assembled in packetBuffer and this read does not finish
		    	// it, all bytes go there at bufferPos and the loop stops.
		    	if((ClientSession.bufferLen != 0) && (ClientSession.packetLength < ClientSession.bufferLen))
		    	{
		    		for(int i = ClientSession.bufferPos; i < (ClientSession.bufferPos + ClientSession.packetLength); i++)
		    		{
		    			ClientSession.packetBuffer[i] = buff[i - ClientSession.bufferPos];
		    		}
			    	ClientSession.bufferLen -= ClientSession.packetLength;
			    	ClientSession.bufferPos += ClientSession.packetLength;
			    	break;
		    	}
		    	else
		    		if((ClientSession.bufferLen != 0) && (ClientSession.packetLength >= ClientSession.bufferLen))
		    		{
		    			// Copies the bufferLen bytes that complete the assembled packet; its body
		    			// length is bufferLen minus the header and its flags come from packetType.
		    			for(int i = ClientSession.bufferPos; i < (ClientSession.bufferPos + ClientSession.bufferLen); i++)
		    			{
		    				ClientSession.packetBuffer[i] = buff[i - ClientSession.bufferPos];
		    			}
		    			ClientSession.packetBodyLength = ClientSession.bufferLen - 5;
		    			ClientSession.packetFlags = ClientSession.packetType;
		    		}
		    		else
		    		{
		    			// header: flags byte, then a big-endian 16-bit payload length
		    			ClientSession.packetFlags = buff[0];
		    			// Java bytes are signed, so negatives get 256 added: bytes 0x01 and 0xC8
		    			// give 256 + 200 = 456.
		    			if(buff[1] >= 0)
		    				value = buff[1]*256;
		    			else
		    				value = (buff[1]+256)*256;
		    			
		    			if(buff[2] >= 0)
		    				ClientSession.packetBodyLength = buff[2] + value;
		    			else
		    				ClientSession.packetBodyLength = (buff[2]+256) + value;
		    		}
		    	// the rest of the packet comes with the next read, when the buffer can hold it all
		    	if((ClientSession.bufferLen == 0) && (ClientSession.packetBodyLength + 5 > ClientSession.packetLength) && (ClientSession.packetBodyLength + 5 <= buff.length))
		    		break;
		    	
			    	 // Packets flagged digitCode49 carry a four-byte index right after the header,
			    	 // stored in selectedIndex before sendUserInfo runs.
			    	 if(ClientSession.packetFlags == ClientSession.digitCode49)
				    {
			    		 // little-endian 32-bit value at offset 5
			    		 if(buff[6] >= 0)
			    			 value = buff[6]*256;
			    		 else
			    			 value = (buff[6]+256)*256;
			    		 
			    		 // Each byte gets the same sign correction: bytes 5 to 8 of 0x10, 0x01,
			    		 // 0x00, 0x00 give 16 + 256 = 272.
			    		 if(buff[5] >= 0)
			    			 ClientSession.selectedIndex = buff[5]+value;
			    		 else
			    			 ClientSession.selectedIndex = buff[5]+256 + value;
			    		 
			    		 if(buff[7] >= 0)
			    			 ClientSession.selectedIndex += (buff[7]*65536);
			    		 else
			    			 ClientSession.selectedIndex += ((buff[7]+256)*65536);
			    		 
			    		 if(buff[8] >= 0)
			    			 ClientSession.selectedIndex += (buff[8]*16777216);
			    		 else
			    			 ClientSession.selectedIndex += ((buff[8]+256)*16777216);
			    		 
				     activity.sendUserInfo();
				    }
	    		
			    // Every packet that gets this far, digitCode49 ones included, is passed to
			    // handlePacket.
			    activity.handlePacket(buff);		    
	    		
	    		// Drops the handled packet: with 600 bytes buffered and a 100-byte body, 495
	    		// remain and are shifted to index 0.
	    		ClientSession.packetLength -= (ClientSession.packetBodyLength + 5);
	    		
		    	for(int i=0;i < ClientSession.packetLength; i++)
		    	{
		    		buff[i] = buff[i + ClientSession.packetBodyLength + 5];
		    	}
	    	}
	    	// A negative count is clamped to zero, so the next read starts at the front of buff.
	    	kept = Math.max(0, ClientSession.packetLength);
	    }
	}   	
}
