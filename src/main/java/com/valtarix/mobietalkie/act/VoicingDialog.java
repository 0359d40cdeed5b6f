/*
 * An AlertDialog on the given Context that also holds the VoicingActivity passed in.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.content.Context;

final class VoicingDialog extends AlertDialog {
    private VoicingActivity activity;

    VoicingDialog(VoicingActivity paramVoicingActivity, Context paramContext) {
        super(paramContext);
        activity = paramVoicingActivity;
    }
}
