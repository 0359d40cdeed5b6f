/*
 * Value object for one chat list entry: a name, an avatar bitmap, a nickname and a played flag.
 * Only the played flag can change after construction; it starts false and changes only through
 * setPlayed.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

public final class ChatListItem {
	private String name;
    private Bitmap avatar;
    private boolean played;
    private String nickname;
    
    public ChatListItem(String name, Bitmap avatar, String nickname)
    {
        this.name = name;
        this.avatar = avatar;
        this.played = false;
        this.nickname = nickname;
    }
    
    public final String getNickname(){
    	return this.nickname;
    }

    public final void setPlayed(boolean played)
    {
        this.played = played;
    }

    public final String getName()
    {
        return name;
    }

    public final Bitmap getAvatar()
    {
        return avatar;
    }

    public final boolean isPlayed()
    {
        return played;
    }
}
