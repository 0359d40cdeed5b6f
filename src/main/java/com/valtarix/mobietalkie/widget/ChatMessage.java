/*
 * Message record holding a bitmap, four text slots and a type byte. It also has an active flag
 * that starts true and can only be cleared. getText returns null rather than throwing for an index
 * at or past the fourth slot.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

public final class ChatMessage {
	
	private boolean active;
	private String[] texts;
    private Bitmap bitmap;
    private byte kind;

    public ChatMessage(Bitmap bitmap, String s1, String s2, String s3, String s4, byte type)
    {
        active = true;
        this.bitmap = bitmap;
        texts = new String[4];
        texts[0] = s1;
        texts[1] = s2;
        texts[2] = s3;
        texts[3] = s4;
        kind = type;
    }

    public final String getText(int index)
    {
        if(texts != null && index < texts.length)
            return texts[index];
        else
            return null;
    }

    public final void deactivate()
    {
        active = false;
    }

    public final Bitmap getBitmap()
    {
        return bitmap;
    }

    public final byte getKind()
    {
        return kind;
    }
}
