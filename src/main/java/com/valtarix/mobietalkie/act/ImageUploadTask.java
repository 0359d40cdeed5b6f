/*
 * Uploads the previewed image as a multipart "sendimage.do" request and, based on activity.state,
 * hands the returned server image name to a screen held in ClientSession. Those screens are the
 * message screen ("mes"), the one-to-one chat ("chat") and the room chat ("room"). Each branch
 * parses the XML reply with XmlParser; on success it reads "imagename" from the first node and
 * passes it with type byte 1. Upload problems show a Toast. Any other state, including null, does
 * nothing.
 */
package com.valtarix.mobietalkie.act;

import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import net.HttpUtil;

import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.InputSource;

final class ImageUploadTask implements Runnable {
    private PreviewImageActivity activity;

    ImageUploadTask(PreviewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The constant comes first in each equals call, so a null state matches no branch instead
        // of throwing.
        if ("mes".equals(activity.state)) {
            HashMap<String, String> fileNames = new HashMap<String, String>();
            // The same two fields, the local image path under photo1 and typeis set to photo, are
            // sent in each of the three branches.
            fileNames.put("photo1", activity.imagePath);
            fileNames.put("typeis", "photo");
            String result = HttpUtil.uploadMultipart("sendimage.do", fileNames);
            if (result != null) {
                StringReader read = new StringReader(result);
                InputSource source = new InputSource(read);
                XmlParser xmlParser = new XmlParser(source, new XmlDataHandler());
                // In this branch, a reply without a readable result ends silently. A null upload
                // result or any result other than success falls through to the connection-error
                // Toast, including a "failed" result.
                if (xmlParser.getResult() == null) {
                    return;
                }
                if (xmlParser.getResult().compareTo("success") == 0) {
                    // get(0) expects a success reply to contain at least one node; with none it
                    // throws IndexOutOfBoundsException.
                    HashMap<String, String> item = (HashMap<String, String>) xmlParser.getNodes().get(0);
                    String photoFilename = item.get("imagename");
                    ((MessageActivity) ClientSession.messageContext).sendMessage(photoFilename, (byte) 1);
                    return;
                }
            }
            Toast.makeText(activity, activity.getString(R.string.register_connecterror),
                    Toast.LENGTH_SHORT).show();
        } else if ("chat".equals(activity.state)) {

            HashMap<String, String> fileNames = new HashMap<String, String>();
            fileNames.put("photo1", activity.imagePath);
            fileNames.put("typeis", "photo");
            String result = HttpUtil.uploadMultipart("sendimage.do", fileNames);
            if (result != null) {
                StringReader read = new StringReader(result);
                InputSource source = new InputSource(read);
                XmlParser xmlParser = new XmlParser(source, new XmlDataHandler());
                if (xmlParser.getResult() != null) {
                    if (xmlParser.getResult().compareTo("success") == 0) {
                        HashMap<String, String> item = (HashMap<String, String>) xmlParser.getNodes().get(0);
                        String photoFilename = item.get("imagename");

                        ((ChatActivity) ClientSession.chatContext).addMessageItem(photoFilename, (byte) 1);
                        return;
                    }
                    // Unlike the "mes" branch, a "failed" result shows the upload-failed Toast.
                    // Any other readable result returns without a message.
                    if (xmlParser.getResult().compareTo("failed") == 0) {
                        Toast.makeText(activity, activity.getString(R.string.previewimage_uploadfail),
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            // Reached only when the upload returned null or the reply carried no readable result.
            Toast.makeText(activity, activity.getString(R.string.register_connecterror), Toast.LENGTH_SHORT)
                    .show();

        } else if ("room".equals(activity.state)) {

            HashMap<String, String> fileNames = new HashMap<String, String>();
            fileNames.put("photo1", activity.imagePath);
            fileNames.put("typeis", "photo");
            String result = HttpUtil.uploadMultipart("sendimage.do", fileNames);
            if (result != null) {
                StringReader read = new StringReader(result);
                InputSource source = new InputSource(read);
                XmlParser xmlParser = new XmlParser(source, new XmlDataHandler());
                if (xmlParser.getResult() != null) {
                    if (xmlParser.getResult().compareTo("success") == 0) {
                        HashMap<String, String> item = (HashMap<String, String>) xmlParser.getNodes().get(0);
                        String photoFilename = item.get("imagename");
                        // backgroundContext must hold a RoomChatActivity; the image name goes out
                        // through its send method.
                        RoomChatActivity room = ((RoomChatActivity) ClientSession.backgroundContext);
                        room.send(photoFilename, (byte) 1);
                        return;
                    }
                    if (xmlParser.getResult().compareTo("failed") == 0) {
                        Toast.makeText(activity, activity.getString(R.string.previewimage_uploadfail),
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            // As in the chat branch, only a null upload or an unreadable reply reaches the
            // connection-error Toast.
            Toast.makeText(activity, activity.getString(R.string.register_connecterror), Toast.LENGTH_SHORT)
                    .show();

        }

    }
}
