/*
 * Runnable that reports the signed-in user's position: it builds one map holding an address entry,
 * the current username and the longitude and latitude saved in ClientSession, then hands the whole
 * map to HttpUtil.postForm. Nothing from the reply is read.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;

import java.util.HashMap;

import net.HttpUtil;

final class PositionUpdater implements Runnable {
    private MainActivity activity;

    PositionUpdater(MainActivity mainactivity) {
        activity = mainactivity;
    }

    @Override
    public final void run() {
        HashMap hashmap = new HashMap();
        hashmap.put("address" , "updatepositionbyusername.do");
        hashmap.put("username" , ((MainApplication)activity.getApplication()).getCurrentUser().getUsername());
        hashmap.put("longitude" , ClientSession.getSavedLongitude(activity));
        hashmap.put("latitude"  , ClientSession.getSavedLatitude(activity));
        HttpUtil.postForm(hashmap);
    }
}
