/*
 * Drives a screen where the user picks the hour/minute hands or the wheel, steps the matching
 * on-screen image, and sends step counts for the chosen motor to a connected watch through the
 * remote features service. Screen state moves through the Mode values: SELECT_HAND,
 * WAIT_STANDARD_POSITION, the start animation, HAND_SET, the finish animation, then SELECT_HAND
 * again. Each state change sends a HandSetCommand through requestWriteWfsSettingForHandSet. A
 * HandSetEventProgress keeps the controls disabled until the watch has answered and any hand
 * animation has ended, and then runs the next step. The selection taps and the service are wired
 * up in onServiceConnected. A leaving command is written on disconnect unless mMode is already
 * OUT_HAND_SET.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.HandSetCommand;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ハンドセット画面のアクティビティクラス。
 */
public class HandSetActivity extends GshockplusActivityBase
        implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    // 画面アニメーションの時間(ms)
    private static final int ANIMATION_DURATION = 500;

    // アダストボタンのHold判定処理までの時間(ms)
    private static final int ADJUST_BUTTON_LEVEL2_HOLD_TIME = 250;
    /**
     * Measured from the press, not from when level 2 starts. It is only scheduled for the time
     * hands, so the wheel never reaches level 3.
     */
    private static final int ADJUST_BUTTON_LEVEL3_HOLD_TIME = 5000;

    // 1分の分針回転時のステップ数
    private static final int TIME_ONE_MINUTE_STEP = 3;
    /**
     * 305 minutes at 3 steps each gives 915. setStep turns that into an hour image at
     * 915*30/180-180 = -27.5 degrees and a minute image at (915%180)*2 = 30 degrees.
     */
    private static final int TIME_DEFAULT_STEP = 305 * TIME_ONE_MINUTE_STEP;

    // ホイール画像１度の回転時のステップ数
    private static final int WHEEL_ONE_STEP_DEGREE = 2;
    /**
     * setStep rotates the wheel image by -270 + 2*135 = 0 degrees for this value.
     */
    private static final int WHEEL_DEFAULT_STEP = 135;

    // ホイールモータ種別
    private final static int MOTER_TIME = 0;                // 時間モータ
    /**
     * Passed to HandSetCommand.setMotor so the watch knows whether the counter applies to the time
     * hands or the wheel.
     */
    private final static int MOTER_WHEEL = 1;               // ホイールモータ

    /**
     * Milliseconds a write may go unanswered before the timeout handler in
     * requestWriteWfsSettingForHandSet treats it as failed.
     */
    private final static int REQUEST_TIMEOUT = 1000 * 20;   // リクエストタイムアウト時間

    // アラートダイアログ
    private final static int WARN_DIALOG_NO  = 0;   // 警告アラートダイアログ
    /**
     * Besides naming the dialog, this value is reused as the Message.what code of the write
     * timeout.
     */
    private final static int ERROR_DIALOG_NO = 1;   // エラーアラートダイアログ

    // アラートダイアログの現在の表示状態(閉じ方)に応じた処理番号。
    private int mCurrentDialogNumber = WARN_DIALOG_NO;

    /**
     * Created in onCreate on the UI thread, so the hold repeats and hand animation tasks posted
     * here all run on the UI thread.
     */
    private Handler mUiHandler;

    // 現在のステップ位置
    private int mCurrentStep = 0;

    // 標準位置のステップ位置
    private int mStandardPositionStep = 0;

    /**
     * Absolute vertical offset in pixels, computed in setHandSetMode and reused to hold the image
     * group in place and to animate it back in finishHandSetMode.
     */
    private int mGmixImagesMoveHeight = 0;

    // ハンドセットモードのタイプ
    private enum HandSetType {
        TIME_HAND,
        WHEEL
    }

    // ハンドセットモードの状態
    private enum Mode {
        SELECT_HAND,
        WAIT_STANDARD_POSITION,
        ANIMATION_START_HAND_SET,
        HAND_SET,
        ANIMATION_FINISH_HAND_SET,
        OUT_HAND_SET,
    }

    /**
     * Read by the adjust repeat, the animation task and the back key to decide whether to keep
     * running. It is set through updateLayout, and is set directly to OUT_HAND_SET once leaving is
     * sent or reported.
     */
    private Mode mMode = Mode.SELECT_HAND;
    private HandSetType mHandSetType = HandSetType.TIME_HAND;
    /**
     * Only one hand animation runs at a time: animateStep removes any pending task before posting
     * a new one, and the task clears this field when it ends.
     */
    private Runnable mHandAnimationTask = null;
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;
    /**
     * Activity-wide listener added in onServiceConnected; it forwards write results and
     * indications from the watch to the current progress object on the UI thread.
     */
    private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteWatchFeatureServiceListenerBase() {
        // A failed status both marks the progress as failed and shows the error dialog chosen by
        // the latest request; a successful status alone does not end the progress.
        @Override
        public void onWriteSettingForHandSet(final int aStatus) {
            // UIスレッドで処理する
            HandSetActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onWriteResponse(aStatus);
                    }
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        showWriteErrorDialog(aStatus);
                    }
                }
            });
        }
        // Empty or null lists are ignored; only the first command of a list is used.
        @Override
        public void onChangedWfsSettingForHandSet(final List<HandSetCommand> aHsRequestList) {
            if ((aHsRequestList == null) || (aHsRequestList.isEmpty())) {
                return;
            }
            final HandSetCommand command = aHsRequestList.get(0);

            // UIスレッドで処理する
            HandSetActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onIndicate(command);
                    }
                    // ハンドセットモード終了の通知
                    if (command.getCommandId() == 7) {
                        // Setting OUT_HAND_SET before finish stops onServiceDisconnected from
                        // writing command 7 again, since the watch has already reported it.
                        mMode = Mode.OUT_HAND_SET;
                        finish();
                    }
                }
            });
        }
    };


    /**
     * Waits for two events, a watch result and the end of the hand animation, and acts once when
     * both have happened. It re-enables the controls and calls onFinish, which callers override to
     * move to the next state.
     */
    private class HandSetEventProgress {
        private boolean mFinishWatch = false;
        private boolean mFinishAnimation;
        private boolean mSuccess = true;
        private boolean mCalledFinish = false;

        /**
         * With false, only the watch result is awaited; setHandSet passes true because it also
         * starts animateStep.
         */
        private HandSetEventProgress(boolean isStartHandSet) {
            // 針のアニメーションを伴わない場合は、
            // アニメーション完了済みと見なして進めます。
            this.mFinishAnimation = !isStartHandSet;
        }

        /**
         * Must be called right after construction, so the controls stay disabled while the command
         * is pending.
         */
        public void show() {
            // プログレスメニューを追加
            setActionBarProgressMenuIcon();

            // ボタンの無効化
            setEnabledButtons(false);
        }


        /**
         * Called by animateStep when the target is reached, when no move is needed, or when the
         * mode no longer allows animating.
         */
        public final void onFinishAnimation() {
            mFinishAnimation = true;
            finishIsNeeded();
        }

        /**
         * A success status is ignored here, so a successful write still waits for onIndicate. A
         * failure counts as the watch being done, with mSuccess false.
         */
        public final void onWriteResponse(int aStatus) {
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                mFinishWatch = true;
                mSuccess = false;
                finishIsNeeded();
            }
        }

        /**
         * Any indicated command counts as the watch being done; its content is not checked.
         */
        public final void onIndicate(HandSetCommand aHsRequest) {
            mFinishWatch = true;
            finishIsNeeded();
        }

        /**
         * mCalledFinish makes this one-shot, so a late second event cannot re-enable buttons or
         * call onFinish twice.
         */
        private void finishIsNeeded() {
            if (mFinishAnimation && mFinishWatch && !mCalledFinish) {
                mCalledFinish = true;
                // Cleared before onFinish, so a new progress created inside onFinish is not
                // overwritten afterwards.
                mHandSetEventProgress = null;

                // プログレスメニューの削除
                removeActonBarMenuIcon();

                // ボタンの有効化
                setEnabledButtons(true);
                // Buttons are already re-enabled at this point, so onFinish can freely change the
                // layout.
                onFinish(mSuccess);
            }
        }

        /**
         * No-op by default; moveStandardPosition overrides it to enter HAND_SET on success or fall
         * back to SELECT_HAND on failure.
         */
        public void onFinish(boolean aSuccess) {}
    }

    /**
     * Non-null exactly while a command is pending; the back key and the action bar home button
     * check it for that reason.
     */
    private HandSetEventProgress mHandSetEventProgress = null;

    public HandSetActivity() {
        super(ScreenType.HAND_SET);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hand_set);

        // A Handler made with no arguments binds to the creating thread's looper, here the main
        // thread.
        mUiHandler = new Handler();
        mOnTouchAdjustButtonListener = new OnTouchAdjustButtonListener();

        updateLayout(Mode.SELECT_HAND);
    }

    /**
     * Mirrors the last setEnabledButtons call, so dispatchKeyEvent can swallow the back key while
     * a command is pending.
     */
    private boolean mIsEnableBack = true;

    /**
     * Disables or re-enables every control a user could touch while a command is in flight,
     * including the custom done view when it exists.
     */
    private void setEnabledButtons(boolean enabled) {
        ViewGroup layoutDone = (ViewGroup) findViewById(R.id.layout_done);
        if (layoutDone != null) {
            setDeepEnabled(layoutDone, enabled);
        }

        findViewById(R.id.image_hand_min_tint).setEnabled(enabled);
        findViewById(R.id.image_hand_hour_tint).setEnabled(enabled);
        findViewById(R.id.image_hand_wheel_tint).setEnabled(enabled);

        findViewById(R.id.image_number1).setEnabled(enabled);
        findViewById(R.id.image_number2).setEnabled(enabled);
        findViewById(R.id.image_number3).setEnabled(enabled);

        findViewById(R.id.button_adjust_left).setEnabled(enabled);
        findViewById(R.id.button_adjust_right).setEnabled(enabled);
        findViewById(R.id.button_done).setEnabled(enabled);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The up arrow stays hidden in HAND_SET even when enabling, because that mode uses the
            // custom done bar instead.
            actionBar.setDisplayHomeAsUpEnabled((mMode != Mode.HAND_SET) && enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }

        // 戻るキー操作の可否を保持
        mIsEnableBack = enabled;
    }

    /**
     * Hand and number selection taps are wired here, after the service is available, rather than
     * in onCreate.
     */
    @Override
    protected void onServiceConnected(GattClientService gattClientService) {
        findViewById(R.id.image_hand_min_tint).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_hand_hour_tint).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_hand_wheel_tint).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_number1).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_number2).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_number3).setOnClickListener(mOnClickListener);

        // When the features service is absent, later requests fail at once through
        // requestWriteWfsSettingForHandSet.
        mWatchFeaturesService = gattClientService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

            // ハンドセット設定通知のビット立て
            GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
            // The GMIX_GBA_400 device type is excluded from switching hand-set indications on, and
            // again from switching them off on disconnect.
            if (deviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                mWatchFeaturesService.writeEnabledCasioSettingForHandSetIndication(true);
            }
        }

        // ハンドセットモードに設定するプログレスを表示
        mHandSetEventProgress = new HandSetEventProgress(false);
        // A progress with false waits only for the watch's indication or a failed write, then
        // re-enables the screen. Command 6 is sent with ERROR_DIALOG_NO, so a failure closes the
        // activity through onClickPositiveButton or onDismiss.
        mHandSetEventProgress.show();

        // ハンドセットモードに設定するリクエスト発行
        requestWriteWfsSettingForHandSet(
                new HandSetCommand(6), ERROR_DIALOG_NO);
    }

    /**
     * Undoes onServiceConnected: removes the listener, sends command 7 unless already leaving, and
     * switches indications off again.
     */
    @Override
    protected void onServiceDisconnected(GattClientService gattClientService) {
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }

        // OUT_HAND_SET is set by a watch indication of command 7 or by a previous pass here; that
        // prevents sending the command twice.
        if (mMode != Mode.OUT_HAND_SET) {
            requestWriteWfsSettingForHandSet(
                    new HandSetCommand(7), WARN_DIALOG_NO);
            // Marks leaving right after the write is issued, so the animation task and hold
            // repeats stop on their next check.
            mMode = Mode.OUT_HAND_SET;
        }

        if (mWatchFeaturesService != null) {
            // ハンドセット設定通知のビットを解除
            GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
            if (deviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                mWatchFeaturesService.writeEnabledCasioSettingForHandSetIndication(false);
            }
        }
    }


    /**
     * Intercepts only the back key; every other key, and back outside HAND_SET, goes to the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Consumed while a command is pending, so the user cannot leave mid-command.
            if (!mIsEnableBack) {
                return true;
            }
            // Both down and up are consumed in HAND_SET, so back never closes the screen there; it
            // leaves the mode instead.
            if (mMode == Mode.HAND_SET) {
                // Acting only on ACTION_UP keeps one press from triggering finishHandSetMode
                // twice.
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (mHandSetEventProgress == null)) {
                    finishHandSetMode();
                }
                return true;    // 処理済み
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * モードに応じて最新UI表示に更新する
     *
     * @param mode 処理対象モード
     */
    private void updateLayout(final Mode mode) {
        // Animation listeners can call this after finish() has begun; the early return avoids
        // touching the layout then.
        if (isFinishing()) {
            return;
        }
        // 最新モードをフィールドに設定
        mMode = mode;

        // The message shows in SELECT_HAND, WAIT_STANDARD_POSITION and OUT_HAND_SET. Text is set
        // only for the first two, so OUT_HAND_SET keeps whatever text was last set.
        TextView messageTextView = (TextView) findViewById(R.id.text_handset_message);
        messageTextView.setVisibility(mode != Mode.ANIMATION_START_HAND_SET
                && mode != Mode.HAND_SET && mode != Mode.ANIMATION_FINISH_HAND_SET
                ? View.VISIBLE : View.GONE);
        if (mode == Mode.SELECT_HAND) {
            messageTextView.setText(R.string.handset_select_hand);
        } else if (mode == Mode.WAIT_STANDARD_POSITION) {
            messageTextView.setText(R.string.handset_move_reference_position);
        }

        // Clears the fill-after translation left by the finish animation, so the image group
        // returns to its laid-out place.
        if (mode == Mode.SELECT_HAND) {
            final View gmixImages = findViewById(R.id.layout_gmix_images);
            gmixImages.clearAnimation();
        }

        // GMixのフェイスを背景色に合わせて間接的にグレーアウトさせる。
        ((ImageView) findViewById(R.id.image_adjust_gmix_face)).setImageResource(
                mode == Mode.SELECT_HAND ? R.drawable.fig_adjust_gmix_face_dim
                        : R.drawable.fig_adjust_gmix_face);

        // ハンド部分のTint部分を背景色に合わせて
        findViewById(R.id.image_hand_min_tint).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_hand_hour_tint).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_hand_wheel_tint).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);

        // 番号部分のTint部分を背景色に合わせて
        findViewById(R.id.image_number1).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_number2).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_number3).setVisibility(
                mode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);

        // 分針
        ImageView handMin = (ImageView) findViewById(R.id.image_hand_min);
        handMin.setVisibility(mode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        handMin.setEnabled(mHandSetType == HandSetType.TIME_HAND);

        // 時針
        ImageView handHour = (ImageView) findViewById(R.id.image_hand_hour);
        handHour.setVisibility(mode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        handHour.setEnabled(mHandSetType == HandSetType.TIME_HAND);

        // ステップ針
        ImageView handWheel = (ImageView) findViewById(R.id.image_hand_wheel);
        handWheel.setVisibility(mode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        handWheel.setEnabled(mHandSetType == HandSetType.WHEEL);

        final View buttonLayout = findViewById(R.id.layout_handset_buttons);
        // The button row stays visible during both slide animations; elsewhere its animation is
        // cleared so a kept slide offset does not linger.
        if (mode == Mode.ANIMATION_START_HAND_SET || mode == Mode.HAND_SET
                || mode == Mode.ANIMATION_FINISH_HAND_SET) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.clearAnimation();
            buttonLayout.setVisibility(View.INVISIBLE);
        }

        // Touch and click handlers are attached only in HAND_SET, so the adjust and done buttons
        // do nothing during slides or while waiting.
        findViewById(R.id.button_adjust_left).setOnTouchListener(
                mode == Mode.HAND_SET ? mOnTouchAdjustButtonListener : null);
        findViewById(R.id.button_adjust_right).setOnTouchListener(
                mode == Mode.HAND_SET ? mOnTouchAdjustButtonListener : null);

        findViewById(R.id.button_done).setOnClickListener(
                mode == Mode.HAND_SET ? mOnClickListener : null);

        // In HAND_SET the action bar becomes the custom done bar; tapping layout_done leaves the
        // mode through finishHandSetMode.
        if (mode == Mode.HAND_SET) {
            // Doneボタンを表示しホームボタンを無効化
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            if (actionBar.getCustomView() == null) {
                actionBar.setCustomView(R.layout.actionbar_custom_done);
            }
            findViewById(R.id.layout_done).setOnClickListener(mOnClickListener);
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.actionbar_background_done));
        } else {
            // ホームボタン有効化
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            // Up navigation is offered only when no command is pending, matching
            // setEnabledButtons.
            actionBar.setDisplayHomeAsUpEnabled(mHandSetEventProgress == null);
            actionBar.setHomeButtonEnabled(mHandSetEventProgress == null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    /**
     * 移動量の正規化
     *
     * @param stepValue 移動量
     * @param setType   どちらの針制御かを示すフラグ
     * @return 正規化した移動量
     */
    private static int nomalizeStep(int stepValue, HandSetType setType) {
        // 移動可能範囲
        int range = (setType == HandSetType.TIME_HAND)
                ? 2160 : 180;
        // Java's % keeps the sign of the dividend, so negatives are shifted up by one range. For
        // time (range 2160), -5 gives 2155 and 2165 gives 5; for the wheel (range 180), -1 gives
        // 179.
        int step = stepValue % range;
        if (step < 0) {
            step = range + step;
        }
        return step;
    }

    /**
     * Created in onCreate because the inner class needs the outer activity.
     */
    private OnTouchAdjustButtonListener mOnTouchAdjustButtonListener;

    /**
     * A quick tap moves one step on release. Holding for 250 ms starts repeating 1 step every 66
     * ms. For the time hands, 5000 ms after the press the slow repeat is cancelled and 6 steps
     * every 25 ms take over.
     */
    private class OnTouchAdjustButtonListener implements OnTouchListener {
        private boolean mIsRight = false;
        private boolean mIsFast = false;
        private AdjustButtonHoldTask mLevel2Task = null;
        private AdjustButtonHoldTask mLevel3Task = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            // The pressed button decides the direction for this whole press, including the hold
            // repeats.
            case MotionEvent.ACTION_DOWN:
                mIsRight = (v.getId() == R.id.button_adjust_right);
                updateButtonImage(1, true);
                setHoldTask();
                break;
            // CANCEL is handled like UP, so an interrupted press also stops the repeat tasks.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The single step is skipped once a hold repeat has run, otherwise a release after
                // a hold would add one extra step.
                if (!mIsFast) {
                    setStep(mCurrentStep + (mIsRight ? 1 : -1));
                }
                clearHoldTask();
                updateButtonImage(1, false);
                break;
            }
            return true;
        }

        /**
         * Level 1 or any unknown level uses the plain images; only the pressed side gets its tap
         * image.
         */
        private void updateButtonImage(int level, boolean isPressed) {
            int leftImageId  = R.drawable.btn_adjust_left;
            int rightImageId = R.drawable.btn_adjust_right;
            if (level == 2) {
                leftImageId  = R.drawable.btn_adjust_left_spd2;
                if (isPressed && !mIsRight) {
                    leftImageId  = R.drawable.btn_adjust_left_spd2_tap;
                }
                rightImageId = R.drawable.btn_adjust_right_spd2;
                if (isPressed && mIsRight) {
                    rightImageId = R.drawable.btn_adjust_right_spd2_tap;
                }
            } else if (level == 3) {
                leftImageId  = R.drawable.btn_adjust_left_spd3;
                if (isPressed && !mIsRight) {
                    leftImageId  = R.drawable.btn_adjust_left_spd3_tap;
                }
                rightImageId = R.drawable.btn_adjust_right_spd3;
                if (isPressed && mIsRight) {
                    rightImageId = R.drawable.btn_adjust_right_spd3_tap;
                }
            } else {
                if (isPressed && !mIsRight) {
                    leftImageId  = R.drawable.btn_adjust_left_tap;
                }
                if (isPressed && mIsRight) {
                    rightImageId = R.drawable.btn_adjust_right_tap;
                }
            }
            ((ImageButton) findViewById(R.id.button_adjust_left))
                    .setImageResource(leftImageId);
            ((ImageButton) findViewById(R.id.button_adjust_right))
                    .setImageResource(rightImageId);
        }

        /**
         * Any previous tasks are cleared first, so a new press never leaves an older repeat
         * running.
         */
        private void setHoldTask() {
            clearHoldTask();
            // The level 3 task gets the level 2 task to cancel, since both repost themselves on
            // the same handler.
            if (mHandSetType == HandSetType.TIME_HAND) {
                mLevel2Task = new AdjustButtonHoldTask(
                        AdjustButtonState.TIME_LEVEL2, 2, null);
                mLevel3Task = new AdjustButtonHoldTask(
                        AdjustButtonState.TIME_LEVEL3, 3, mLevel2Task);
            } else {
                mLevel2Task = new AdjustButtonHoldTask(
                        AdjustButtonState.WHEEL_LEVEL2, 2, null);
            }
            // Both delays start now, so level 3 starts 5000 ms after the press, not after level 2
            // begins.
            mUiHandler.postDelayed(mLevel2Task, ADJUST_BUTTON_LEVEL2_HOLD_TIME);
            if (null != mLevel3Task) {
                mUiHandler.postDelayed(mLevel3Task, ADJUST_BUTTON_LEVEL3_HOLD_TIME);
            }
        }

        /**
         * Resets mIsFast as well, so the next press starts in single-step mode.
         */
        private void clearHoldTask() {
            if (null != mLevel2Task) {
                mUiHandler.removeCallbacks(mLevel2Task);
                mLevel2Task = null;
            }
            if (null != mLevel3Task) {
                mUiHandler.removeCallbacks(mLevel3Task);
                mLevel3Task = null;
            }
            mIsFast = false;
        }

        /**
         * Repeats itself through the handler. On its first run it switches the button image to its
         * level and removes the task it replaces.
         */
        private class AdjustButtonHoldTask implements Runnable {
            private final AdjustButtonState mAdjustButtonState;
            private final Runnable mCancelTask;
            private final int mLevel;
            private boolean mIsFirst;

            public AdjustButtonHoldTask(AdjustButtonState state, int level, Runnable cancelTask) {
                mAdjustButtonState = state;
                mCancelTask = cancelTask;
                mLevel= level;
                mIsFirst = true;
            }

            @Override
            public void run() {
                // The image swap and cancellation happen once, not on every repeat.
                if (mIsFirst) {
                    updateButtonImage(mLevel, true);
                    if (mCancelTask != null) {
                        mUiHandler.removeCallbacks(mCancelTask);
                    }
                    mIsFirst = false;
                }
                // Set before the step, so releasing after any repeat skips the extra single step.
                mIsFast = true;
                setStep(mCurrentStep
                        + mAdjustButtonState.getUpdateStep() * (mIsRight ? 1 : -1));

                // Reposts only in HAND_SET, so a mode change stops the repeat even without a
                // release.
                if (mMode == Mode.HAND_SET) {
                    mUiHandler.postDelayed(this, mAdjustButtonState.getUpdateInterval());
                }
            }
        }
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hand tints and numbers 1 and 2 select the hour/minute hands; the wheel tint and
            // number 3 select the wheel.
            switch (view.getId()) {
            case R.id.image_hand_min_tint:
            case R.id.image_hand_hour_tint:
            case R.id.image_number1:
            case R.id.image_number2:
                moveStandardPosition(HandSetType.TIME_HAND);
                break;
            case R.id.image_hand_wheel_tint:
            case R.id.image_number3:
                moveStandardPosition(HandSetType.WHEEL);
                break;
            case R.id.button_done:
                setHandSet();
                break;
            case R.id.layout_done:
                finishHandSetMode();
                break;
            }
        }
    };

    /**
     * ステップの値をセットする
     *
     * @param step セットする値
     */
    private void setStep(int step) {
        // Uses the currently selected hand type for both wrapping and which image rotates.
        setStep(step, mHandSetType);
    }

    /**
     * ステップの値をセットする
     *
     * @param step セットする値
     */
    private void setStep(int step, HandSetType type) {
        // The stored value is wrapped, while the rotations below use the raw argument. They come
        // out equivalent because a full range is a whole turn: 2160 steps turn the hour image 360
        // degrees, and 180 steps turn the minute or wheel image 360 degrees.
        mCurrentStep = nomalizeStep(step, type);

        // 針の画像回転を反映させる
        if (type == HandSetType.TIME_HAND) {
            // 180 steps move the hour image 30 degrees, one twelfth of a turn. Step 720 gives
            // 720*30/180-180 = -60 degrees.
            findViewById(R.id.image_hand_hour).setRotation(
                    step * 30.0F / 180.0F - 180.0F);
            findViewById(R.id.image_hand_hour).clearAnimation();
            findViewById(R.id.image_hand_hour).setVisibility(View.VISIBLE);
            // The minute image turns 2 degrees per step and wraps every 180 steps; step 915 gives
            // 15*2 = 30 degrees.
            findViewById(R.id.image_hand_min).setRotation(
                    step % 180 * 360.0F / 180.0F);
            findViewById(R.id.image_hand_min).clearAnimation();
            findViewById(R.id.image_hand_min).setVisibility(View.VISIBLE);
        } else {
            // 2 degrees per step, offset by -270; step 0 gives -270 degrees and step 135 gives 0.
            findViewById(R.id.image_hand_wheel).setRotation(
                    -270 + WHEEL_ONE_STEP_DEGREE * step);
        }
        // Called after every step change so the image group stays at the offset reached by the
        // start animation.
        updateGmixImagesView();
    }

    /**
     * ステップに合わせてGmixの画像をアップデート
     */
    private void updateGmixImagesView() {
        // Outside HAND_SET this does nothing, so steps set while waiting or animating do not move
        // the image group.
        if (mMode == Mode.HAND_SET){
            final View gmixImages = findViewById(R.id.layout_gmix_images);
            TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight,
                    TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight);
            animation.setDuration(0);
            animation.setFillAfter(true);
            gmixImages.startAnimation(animation);
        }
    }

    /**
     * 指定したステップまでのアニメーションを行う
     *
     * @param targetStep アニメーションで目指すstep
     */
    private void animateStep(final int targetStep) {
        // Wraps both the target and the distance. Forward is chosen when the wrapped distance is
        // at most two thirds of the range (1440 for time, 120 for the wheel). For time from 0 to
        // 1500 the distance is 1500, so the hand runs backward through 2160.
        final HandSetType type = mHandSetType;
        // ステップの正規化
        final int step = nomalizeStep(targetStep, type);
        // 回転が必要なステップ数
        final int needMoveStepValue = nomalizeStep(targetStep - mCurrentStep, type);
        // No move is needed, so the animation is reported finished at once; a HandSetEventProgress
        // built with true would otherwise never complete.
        if (needMoveStepValue == 0) {
            // ステップ値が同値ならアニメーションを行わない
            if (mHandSetEventProgress != null) {
               mHandSetEventProgress.onFinishAnimation();
            }
            return;
        }

        // 移動可能範囲
        final int range = (type == HandSetType.TIME_HAND)
                ? 2160 : 180;
        // true=時計回転/false=反時計周り
        final boolean cw = needMoveStepValue <= (range * 2 / 3);

        // 要求された移動ステップ数とアニメーションの速さに応じた、
        // 実際に使用する移動ステップ数とアニメーション更新間隔の特定。
        final AdjustButtonState buttonState = type == HandSetType.TIME_HAND
                ? AdjustButtonState.TIME_LEVEL3 : AdjustButtonState.WHEEL_LEVEL3;

        // 古いタスクが残っていれば最初に処理。
        if (mHandAnimationTask != null) {
            // Removes the earlier task if it is still pending, so two animations cannot step the
            // same hand at once.
            mUiHandler.removeCallbacks(mHandAnimationTask);
        }

        // 設定を反映させるごとにUIキューに登録し、続ける場合に
        // UIスレッドを休ませるようにするタスクを作成。
        mHandAnimationTask = new Runnable() {
            @Override
            public void run() {
                // Leaving for SELECT_HAND or OUT_HAND_SET stops the animation but still reports it
                // finished, so the progress can complete.
                if ((!(mMode == Mode.SELECT_HAND)) && (!(mMode == Mode.OUT_HAND_SET))) {
                    int updateStep = buttonState.getUpdateStep();
                    int beforeStep = HandSetActivity.this.mCurrentStep;
                    int nextStep = nomalizeStep(
                            beforeStep + updateStep * (cw ? 1 : -1), type);

                    // Finished once the next position is within one tick (6 steps) of the target.
                    // The wrapped checks below cover a target across the 0 boundary.
                    boolean isFinishAnimation = Math.abs(nextStep - step) < updateStep;
                    if (!isFinishAnimation) {
                        if (nextStep < step) {
                            // 次のステップがstep(数値)よりも小さい場合。
                            // 一周分を加えて目標との差が1回の移動量未満かを見て終了判定。
                            //  (例. range=2160 next=1000 step=1030 → range+next=3160)
                            isFinishAnimation =
                                    Math.abs(range + nextStep - step) < updateStep;
                        } else {
                            // nextStepがstep(数値)よりも大きい場合。
                            // 一周分を加えて目標との差が1回の移動量未満かを見て終了判定。
                            //  (例. range=2160 next=2000 step=100 → step+range=2260)
                            isFinishAnimation =
                                    Math.abs(step + range - nextStep) < updateStep;
                        }
                    }
                    // On finishing, the exact target replaces nextStep, so the hand lands
                    // precisely even when the step size does not divide the distance.
                    if (isFinishAnimation) {
                        // 終了しないといけないタイミングなので、目標値を代入する。
                        setStep(step, type);
                        mHandAnimationTask = null;
                        if (mHandSetEventProgress != null) {
                            mHandSetEventProgress.onFinishAnimation();
                        }
                    } else {
                        // 終了しない場合は次のアニメーションを予約
                        setStep(nextStep, type);
                        // Each tick reposts itself after 25 ms; a 1440-step run takes 240 ticks,
                        // about 6 seconds.
                        mUiHandler.postDelayed(this, buttonState.getUpdateInterval());
                    }
                } else {
                    // Cleared here so a later animateStep has nothing stale to remove.
                    mHandAnimationTask = null;
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onFinishAnimation();
                    }
                }
            }
        };
        // Posted rather than run directly, so the first tick runs after the caller returns;
        // setHandSet relies on this to read mCurrentStep before it changes.
        mUiHandler.post(mHandAnimationTask);
    }


    /**
     * Each state pairs a repeat interval in milliseconds with the steps moved per tick. It is used
     * for held adjust buttons and, at level 3, for animateStep.
     */
    private enum AdjustButtonState {
        TIME_LEVEL2(66, 1),
        TIME_LEVEL3(25, 6),
        WHEEL_LEVEL2(66, 1),
        WHEEL_LEVEL3(25, 6);

        private final int mUpdateInterval;
        private final int mUpdateStep;

        AdjustButtonState(int updateInterval, int updateStep) {
            mUpdateInterval = updateInterval;
            mUpdateStep = updateStep;
        }

        public int getUpdateInterval() {
            return mUpdateInterval;
        }

        public int getUpdateStep() {
            return mUpdateStep;
        }
    }

    /**
     * Returns the current time from TimeCorrectInfo in the time zone of the city returned by
     * getHTCityInfo. The DST difference in minutes is added when that city is in summer time.
     */
    private Calendar getHTCalendar() {
        TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
        Calendar calendar = tci.currentCalendar();

        GshockplusUtil.DeviceType deviceType = getConnectedDeviceType();

        // 基本都市の情報を取得
        CityInfo baseCity = DstWatchStateValuesCreator.getHTCityInfo(this);

        // 基本都市のタイムゾーンをカレンダーに設定
        calendar.setTimeZone(TimeCorrectInfo.getCommonTimeZoneGMT(
                baseCity.getTimeZoneString(deviceType)));

        // DST is applied by shifting the instant rather than the zone, so the fields read
        // afterward include the extra offset.
        if (baseCity.isSummerTime(this, deviceType)) {
            long dstDiffMs = TimeUnit.MINUTES.toMillis(baseCity.getDstDiff(deviceType));
            calendar.setTimeInMillis(calendar.getTimeInMillis() + dstDiffMs);
        }
        return calendar;
    }

    /**
     * ムーブアニメーションの完了処理クラス。
     */
    private class GmixImagesAnimationListener implements AnimationListener {
        /**
         * The mode to switch to when the image group animation ends; this is how both slide
         * animations hand off to the next state.
         */
        private final Mode mFinishMode;

        public GmixImagesAnimationListener(Mode finishMode) {
            mFinishMode = finishMode;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // 特に処理なし
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // 特に処理なし
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Called from the animation callback; updateLayout returns early if the activity is
            // finishing.
            updateLayout(mFinishMode);
        }
    }

    /**
     * 標準位置へ移動する
     */
    private void moveStandardPosition(HandSetType type) {
        // Stored before updateLayout, so the hand images are enabled for the right type.
        mHandSetType = type;

        // UI の初期化
        updateLayout(Mode.WAIT_STANDARD_POSITION);
        // Both hand images are reset to their defaults; the selected type is set last, and
        // mCurrentStep is then replaced by the standard position below.
        if (mHandSetType == HandSetType.TIME_HAND) {
            setStep(WHEEL_DEFAULT_STEP, HandSetType.WHEEL);
            setStep(TIME_DEFAULT_STEP, HandSetType.TIME_HAND);
        } else {
            setStep(TIME_DEFAULT_STEP, HandSetType.TIME_HAND);
            setStep(WHEEL_DEFAULT_STEP, HandSetType.WHEEL);
        }

        // プログレス表示
        mHandSetEventProgress = new HandSetEventProgress(false) {
            @Override
            public void onFinish(boolean aSuccess) {
                // Only a watch answer to the move command decides this path: success slides into
                // HAND_SET, failure returns to selection.
                if (aSuccess) {
                    setHandSetMode();
                } else {
                    updateLayout(Mode.SELECT_HAND);
                }
            }
        };
        mHandSetEventProgress.show();

        // 標準位置への移動コマンド
        HandSetCommand request = new HandSetCommand(2);
        if (type == HandSetType.TIME_HAND) {
            Calendar calendar = getHTCalendar();
            // Uses the 12-hour field plus one, times 180 steps, wrapped. Hour 3 gives 720, and
            // hour 11 gives 2160, which wraps to 0.
            mStandardPositionStep = nomalizeStep((calendar.get(Calendar.HOUR) + 1)
                    * 180, HandSetType.TIME_HAND);
            request.setMotor(MOTER_TIME);
        } else {
            mStandardPositionStep = 0;
            request.setMotor(MOTER_WHEEL);
        }
        // The on-screen hand shows the standard position, and the same value is sent as the
        // counter, so screen and command agree.
        setStep(mStandardPositionStep);
        request.setCounter(mStandardPositionStep);
        // Command 2 is sent with WARN_DIALOG_NO, so a failure shows a dialog but keeps the screen
        // open.
        requestWriteWfsSettingForHandSet(request, WARN_DIALOG_NO);
    }

    /**
     * ハンドセットモード(ボタン押下可能)になる
     */
    private void setHandSetMode() {
        // The layout switches before the slide, so the buttons are visible but without handlers
        // until the animation ends.
        updateLayout(Mode.ANIMATION_START_HAND_SET);

        // Gmix画像を指定の上端位置まで移動させる
        final View gmixImages = findViewById(R.id.layout_gmix_images);
        int actionBarHeight = (int) getResources().getDimension(
                R.dimen.handset_gmix_images_moved_margin_top);

        int[] location = new int[2];
        gmixImages.getLocationOnScreen(location);

        // Target top margin minus the current screen y gives the distance to move. A 120 px margin
        // with the group at y=400 moves it by -280, upward.
        mGmixImagesMoveHeight = actionBarHeight - location[1];
        TranslateAnimation imagesAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight);
        imagesAnim.setDuration(ANIMATION_DURATION);
        imagesAnim.setFillAfter(true);
        imagesAnim.setAnimationListener(new GmixImagesAnimationListener(Mode.HAND_SET));
        gmixImages.startAnimation(imagesAnim);

        // 左右ボタンのレイアウトを下からスライドインさせる
        final View buttonLayout = findViewById(R.id.layout_handset_buttons);
        // Starting one row height below and sliding to 0 brings the buttons up from the bottom
        // edge.
        int bottomHeight = buttonLayout.getHeight();
        TranslateAnimation buttonAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, bottomHeight,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        buttonAnim.setDuration(ANIMATION_DURATION);
        buttonAnim.setFillAfter(true);
        buttonLayout.startAnimation(buttonAnim);
    }

    /**
     * セットボタンを押下時の処理
     */
    private void setHandSet() {
        // プログレス表示
        mHandSetEventProgress = new HandSetEventProgress(true);
        // Passing true makes the progress also wait for animateStep, so controls return only after
        // the hand image is back at the standard step.
        mHandSetEventProgress.show();

        // Animates the image back to the standard step. The command below carries the distance the
        // user moved, not the absolute position.
        animateStep(mStandardPositionStep);

        // WFSへコマンド送信
        HandSetCommand request = new HandSetCommand(3);
        // Read while mCurrentStep still holds the user's position, because animateStep only posts
        // its first tick. With standard 900, current 880 gives 20 and current 920 gives 2140.
        int counter = nomalizeStep(mStandardPositionStep - mCurrentStep, mHandSetType);
        request.setMotor(mHandSetType == HandSetType.TIME_HAND
                ? MOTER_TIME : MOTER_WHEEL);
        request.setCounter(counter);
        requestWriteWfsSettingForHandSet(request, WARN_DIALOG_NO);
    }

    /**
     * ハンドセットモードを終了する
     */
    private void finishHandSetMode() {
        // Unsent adjustments trigger a prompt: setting sends them first, and discarding resets the
        // step and calls this again to take the leaving path.
        if ((mStandardPositionStep != mCurrentStep)) {
            showSetWatchAlertDialog(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                    case R.id.button_set:
                        setHandSet();
                        break;
                    case R.id.button_destruct:
                        // Equal steps make the recursive call skip the prompt and run the leaving
                        // path.
                        mCurrentStep = mStandardPositionStep;
                        finishHandSetMode();
                        break;
                    }
                }
            });
        } else {
            // Plays the start slides in reverse; the image group animation hands control back to
            // SELECT_HAND when it ends.
            updateLayout(Mode.ANIMATION_FINISH_HAND_SET);

            // Gmixの位置を元に戻す
            final View gmixImages = findViewById(R.id.layout_gmix_images);
            TranslateAnimation imagesAnim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            imagesAnim.setDuration(ANIMATION_DURATION);
            imagesAnim.setFillAfter(true);
            imagesAnim.setAnimationListener(new GmixImagesAnimationListener(Mode.SELECT_HAND));
            gmixImages.startAnimation(imagesAnim);

            // 左右ボタンのレイアウトを下へスライドアウトさせる
            final View buttonLayout = findViewById(R.id.layout_handset_buttons);
            int bottomHeight = buttonLayout.getHeight();
            TranslateAnimation buttonAnim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.ABSOLUTE, bottomHeight);
            buttonAnim.setDuration(ANIMATION_DURATION);
            buttonAnim.setFillAfter(true);
            buttonLayout.startAnimation(buttonAnim);

            // プログレス表示
            mHandSetEventProgress = new HandSetEventProgress(false);
            // A plain progress only re-enables controls after the watch answers; the layout change
            // comes from the animation listener.
            mHandSetEventProgress.show();

            // WFSへコマンド送信
            HandSetCommand request = new HandSetCommand(4);
            request.setMotor(mHandSetType == HandSetType.TIME_HAND
                    ? MOTER_TIME : MOTER_WHEEL);
            // Command 4 carries only the motor, with no counter.
            requestWriteWfsSettingForHandSet(request, WARN_DIALOG_NO);
        }
    }

    @Override
    public void onClickPositiveButton(int aResultCode) {
        // Only an error dialog closes the screen; warnings leave the activity running.
        if (aResultCode == ERROR_DIALOG_NO) {
            finish();
        }
    }

    @Override
    public void onDismiss(int aResultCode) {
        // Dismissal of an error dialog closes the screen too, so backing out of it cannot leave
        // the screen open.
        if (aResultCode == ERROR_DIALOG_NO) {
            finish();
        }
    }

    /**
     * アラートダイアログを表示。
     */
    private void showWriteErrorDialog(final int aStatus) {
        // Skipped while finishing; the dialog kind comes from the most recent request.
        if (!isFinishing()) {
            showWriteErrorDialog(aStatus, mCurrentDialogNumber);
        }
    }

    /**
     * ハンドセットに関する設定情報をWFSに書き込む。
     * @param aHandSetCommand ハンドセットに関する設定情報。
     * @param aDialogNumber 書き込み失敗時にダイアログをどのように閉じるかを表す番号。
     */
    private void requestWriteWfsSettingForHandSet(
            HandSetCommand aHandSetCommand, int aDialogNumber) {
        // Writes one command and arms a 20-second timeout. Results are handled by
        // mWatchFeatureServiceListener; the listener added here only cancels the timeout.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWfsSettingForHandSet");

        // ダイアログを閉じる番号をセットする。
        mCurrentDialogNumber = aDialogNumber;

        // サービスの存在チェック。
        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        // A missing service is treated like a failed write: the progress fails and an error dialog
        // shows at once.
        if (service == null) {
            Log.e(Log.Tag.BLUETOOTH, "requestWriteWfsSettingForHandSet() not found "
                    + "Watch Features Service.");
            if (mHandSetEventProgress != null) {
                // エラーとして扱います。
                mHandSetEventProgress.onWriteResponse(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }

            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // タイムアウトを処理するハンドラーを定義する
        final Handler handler = new Handler() {
            // Fires only when no write response came in time; it removes the listener carried in
            // msg.obj, fails the progress and shows the error dialog.
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ERROR_DIALOG_NO) {
                    service.removeListener((RemoteWatchFeatureServiceListenerBase) msg.obj);
                    if (mHandSetEventProgress != null) {
                        // エラーとして扱います。
                        mHandSetEventProgress.onWriteResponse(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    }

                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };

        // 受信待ち受け
        final RemoteWatchFeatureServiceListenerBase listener =
                new RemoteWatchFeatureServiceListenerBase() {
            // The first write response of any status removes this listener and cancels the
            // timeout; whether it succeeded is decided elsewhere.
            @Override
            public void onWriteSettingForHandSet(int aStatus) {
                // 待ち受けを停止
                service.removeListener(this);

                // 応答を受信したので、タイムアウトによる処理を無効化
                if (handler.hasMessages(ERROR_DIALOG_NO)) {
                    handler.removeMessages(ERROR_DIALOG_NO);
                }
            }
        };

        // タイムアウトまでの時間を設定
        handler.sendMessageDelayed(
                handler.obtainMessage(ERROR_DIALOG_NO, listener), REQUEST_TIMEOUT);
        // Listener and timeout are registered before the write, so an immediate response cannot be
        // missed.
        service.addListener(listener);

        // 書き込み発行。
        List<HandSetCommand> writeValues = new ArrayList<HandSetCommand>(1);
        writeValues.add(aHandSetCommand);
        // Wraps the single command in a list, the form the service's write method takes.
        service.writeCasioSettingForHandSet(writeValues);
    }
}
