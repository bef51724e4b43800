package com.dradania.gshockplus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.FindMeHandler;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * FindMeAlertActivity shows dialog message to interrupt while playing find me.
 */
public final class FindMeAlertActivity extends GshockplusActivityBase {
    /** FindMeHandler for play tone or stop tone */
    private FindMeHandler mFindMeHandler = null;
    /** Dialog for alert */
    private Dialog mDialog = null;

    /**
     * Listener for when melody is stopped and activity can be finished
     */
    private final FindMeHandler.IFindMeStateListener mFindMeStateListener = new FindMeHandler.IFindMeStateListener() {

        @Override
        public void onChangedFindMeState(boolean isPlaying) {
            // find me was stopped 
            if (!isPlaying) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                finish();
            }
        }
    };

    public FindMeAlertActivity() {
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }

    /* (non-Javadoc)
     * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is added to the window, so it
        // and the flags come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the alert show over the lock screen, wake the display and keep it on
        // while the alert is up.
        getWindow().addFlags(
                LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        
        // Instead of showing the alert again, the app's normal start is run.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Prevents this activity from restarting when the system restores activities.
            finish();
            startGshockplus();
            return;
        }

        mFindMeHandler = ((GshockplusApplication) getApplication()).getFindMeHandler();

        // The listener is registered only while the tone plays. Otherwise the activity ends at
        // once with no dialog.
        if (mFindMeHandler.isPlaysoud()) {
            mFindMeHandler.addListener(mFindMeStateListener);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The OK button has no listener of its own. Pressing it dismisses the dialog, which
            // runs the dismiss listener below.
            builder.setMessage(R.string.find_me).setPositiveButton(R.string.ok, null);

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, by button or by the state listener, ends the activity and
                    // stops find me.
                    finish();
                    stopFindMe();
                }
            });

            mDialog = builder.create();
            mDialog.show();
        } else {
            // FindMe is not playing anymore.
            finish();
        }
    }

    /**
     * Called when the user clicked Home key so end the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving with the Home key finishes the activity, and onDestroy then stops the tone.
        finish();
    }

    /**
     * Dismisses the dialog and stops find me.
     */
    @Override
    protected void onDestroy() {
        if ((mDialog != null) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }
        stopFindMe();
        super.onDestroy();
    }

    /**
     * Stop findMe and disconnect a part time link device.
     */
    private void stopFindMe() {
        // stopFindMe sets mFindMeHandler to null at the end, so only the first call does anything.
        // The later call from onDestroy, after a dismissal, has no effect.
        if (mFindMeHandler != null) {
            mFindMeHandler.removeListener(mFindMeStateListener);
            if (mFindMeHandler.isPlaysoud()) {
                ((GshockplusApplication) getApplication()).hideFindMe();
            }
            
            // Notifies GATT server on watch to disconnect part time only.
            GattClientService gattClientService = getGattClientService();
            if (gattClientService != null) {
                GshockplusUtil.DeviceType type = gattClientService.getConnectionDeviceType();
                // Only part-time link devices are disconnected; other device types stay connected.
                if (type != null && type.isPartTimeLink()) {
                    Log.d(Log.Tag.USER, "Disconnect from dismiss FindMe dialog.");
                    gattClientService.disconnectCompatible();
                }
            }
            mFindMeHandler = null;
        }
    }
}
