/*
 * Holds the profile data of one friend as strings and a bitmap. Only the check state and the
 * in-room flag can change after construction, through their setters; every other value is fixed by
 * the constructor and read back through getters.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

/**
 * One friend of the logged-in user, as the friends list shows it. checkState is "checked" or
 * "unchecked"; inRoom starts false until setInRoom changes it.
 */
public final class FriendItem {
    private Bitmap avatar;
    private String userid;
    private String username;
    private String nickname;
    private String gender;
    private String birthday;
    private String email;
    private String signature;
    private String introduce;
    /**
     * Kept as text and returned exactly as given; this class computes no distance.
     */
    private String distance;
    private String checkState;
    private String language;
    private boolean inRoom;

    /**
     * Stores each passed reference as is, with no null, empty or format check, so the getters
     * return exactly what the caller gave.
     */
    public FriendItem(Bitmap avatar, String userid, String username, String nickname, String gender, String birthday, String cityname, String email, String signature, String introduce, String distance, String checkState, String status, String language)
    {
        this.avatar = avatar;
        this.userid = userid;
        this.username = username;
        this.nickname = nickname;
        this.gender = gender;
        this.birthday = birthday;
        this.email = email;
        this.signature = signature;
        this.introduce = introduce;
        this.distance = distance;
        this.checkState = checkState;
        this.language = language;
        this.inRoom = false;
    }

    /**
     * Returns the same Bitmap object the constructor received, not a copy, so any change to it is
     * seen by every holder of that bitmap.
     */
    public final Bitmap getAvatar()
    {
        return avatar;
    }

    public final String getUserid()
    {
        return userid;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getNickname()
    {
        return nickname;
    }

    public final String getGender()
    {
        return gender;
    }

    public final String getBirthday()
    {
        return birthday;
    }

    public final String getEmail()
    {
        return email;
    }

    public final String getSignature()
    {
        return signature;
    }

    public final String getIntroduce()
    {
        return introduce;
    }

    public final String getDistance()
    {
        return distance;
    }

    public final String getCheckState()
    {
        return checkState;
    }

    /**
     * Accepts any string, including null; nothing here limits it to checked or unchecked.
     */
    public final void setCheckState(String checkState)
    {
        this.checkState = checkState;
    }

    public final String getLanguage()
    {
        return language;
    }

    public final boolean isInRoom()
    {
        return inRoom;
    }

    public final void setInRoom(boolean inRoom)
    {
        this.inRoom = inRoom;
    }
}
