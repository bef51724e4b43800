/*
 * Shows a one- or two-button alert dialog whose message, button layout and caller-chosen number
 * travel in the fragment arguments, so they are rebuilt after the fragment is recreated. The host
 * activity receives events by implementing ICallback (positive press) and IDismissListener
 * (dismiss); onAttach picks these up from the host. onCreateDialog builds the dialog from the
 * arguments. A positive press reports only to ICallback, while a negative press or cancel ends in
 * onDismiss, which reports once to IDismissListener. Showing goes through show(FragmentManager),
 * which first closes any visible instance under the shared tag.
 */
package com.dradania.gshockplus.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dradania.gshockplus.R;

/**
 * アラートダイアログ
 */
public class AlertDialogFragment extends DialogFragment{
    /**
     * Every show uses this one tag, so deleteDialogFragment can find at most one visible instance
     * to close before a new one appears.
     */
    private static final String TAG = "AlertDialogFragment";

    /** 選択ダイアログかどうかを表すフラグ */
    private static final String HAS_NEGATIVE_BUTTON = "has_negative_button";

    /** 表示文言のリソースID */
    private static final String MESSAGE_ID = "message_id";

    /** 表示文言 */
    private static final String MESSAGE_STR = "message_str";

    /** コールバック IDを特定するための番号*/
    private static final String DIALOG_NUMBER = "dialog_number";

    /**
     * コールバックのインタフェース.
     */
    public static interface  ICallback{
        void onClickPositiveButton(int dialogNumber);
    }

    public static interface IDismissListener{
        void onDismiss(int dialogNumber);
    }
    private ICallback mCallback = null;
    private IDismissListener mDismissListener = null;

    /**
     * 選択つきアラートダイアログを返す。
     * @param messageResId 表示文言
     * @param hasNegativeButton 選択つき（true: 2つボタンアラートダイアログ）、ふつうのアラートダイアログ(OKのみの1つボタンアラートダイアログ)
     * @param dialogNumber 番号
     * @return このクラスのインスタンス
     */
    public static AlertDialogFragment newInstance(int messageResId, boolean hasNegativeButton, int dialogNumber){
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ID, messageResId);
        args.putBoolean(HAS_NEGATIVE_BUTTON, hasNegativeButton);
        args.putInt(DIALOG_NUMBER, dialogNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 選択つきアラートダイアログを返す。
     * @param messageStr 表示文言
     * @param hasNegativeButton 選択つき（true: 2つボタンアラートダイアログ）、ふつうのアラートダイアログ(OKのみの1つボタンアラートダイアログ)
     * @param dialogNumber 番号
     * @return このクラスのインスタンス
     */
    public static AlertDialogFragment newInstance(String messageStr, boolean hasNegativeButton, int dialogNumber){
        // MESSAGE_ID stays unset here, and Bundle.getInt then returns 0, which sends
        // onCreateDialog to the string branch.
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_STR, messageStr);
        args.putBoolean(HAS_NEGATIVE_BUTTON, hasNegativeButton);
        args.putInt(DIALOG_NUMBER, dialogNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The listeners are re-read from the host on each attach, so a recreated activity replaces
        // the old one; a host implementing neither interface gets no events.
        if(activity instanceof ICallback){
            mCallback = (ICallback)activity;
        }else{
            mCallback = null;
        }
        if(activity instanceof IDismissListener) {
            mDismissListener = (IDismissListener)activity;
        }else{
            mDismissListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        boolean hasNegativeButton = false;
        if(args != null){
            // A resource id of 0 counts as absent, and the string is used instead; with neither
            // present the dialog has no message.
            if(args.getInt(MESSAGE_ID) != 0){
                builder.setMessage(args.getInt(MESSAGE_ID));
            }else{
                String str = args.getString(MESSAGE_STR);
                if(str != null) {
                    builder.setMessage(str);
                }
            }
            hasNegativeButton = args.getBoolean(HAS_NEGATIVE_BUTTON);
        }

        // The number defaults to 0 when there are no arguments, matching what onDismiss reports in
        // the same case.
        final int dialogNumber = (args != null) ? args.getInt(DIALOG_NUMBER) : 0;
        builder.setPositiveButton(hasNegativeButton ? R.string.yes : R.string.ok,
                new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mCallback != null){
                    mCallback.onClickPositiveButton(dialogNumber);
                }
                // Clearing the dismiss listener before dismiss() makes onDismiss skip its report,
                // so a positive press notifies the host only through onClickPositiveButton.
                mDismissListener = null;     // コールバックは一回だけでいい
                dismiss();
            }});

        if(hasNegativeButton){
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dismiss listener is left set here, so the resulting onDismiss reports
                    // this dialog number to the host.
                    dismiss();
                }});
        }

        return builder.create();
    }

    /**
     * show(FragmentManager manager)を呼んで下さい。
     * @param dialog
     * @param tag 未使用
     * @deprecated
     */
    @Deprecated
    @Override
    public final void show(FragmentManager dialog, String tag) {
        // The tag argument is ignored and the shared TAG is used, which keeps deleteDialogFragment
        // able to find the instance.
        show(dialog);
    }

    /**
     * すでに生成済みのDialogがあれば閉じてから表示します。
     * @param dialog
     * @see AlertDialogFragment#show(FragmentManager, String)
     */
    public void show(FragmentManager dialog) {
        deleteDialogFragment(dialog);
        super.show(dialog, TAG);
    }

    /**
     * DialogFragmentを閉じる。
     * @param dialog DialogFragmentのFragmentManager
     */
   public static void deleteDialogFragment(FragmentManager dialog) {
       // Only an instance whose dialog is currently showing is dismissed; an instance without a
       // dialog, or with a hidden one, is left alone.
       AlertDialogFragment dialogFragment = (AlertDialogFragment)dialog.findFragmentByTag(TAG);
       if(dialogFragment != null) {
           final Dialog cancelDialog = dialogFragment.getDialog();
           if(cancelDialog != null && cancelDialog.isShowing()) {
               dialogFragment.dismiss();
           }
       }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing on cancel routes back-press and outside-touch cancels through onDismiss, so
        // the host hears about them like a negative press.
        dismiss(); // to setOnDismiss
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss caused by the host being recreated is not reported; the dialog is restored.
        // It arrives after the fragment is detached (getActivity() is null then), so the host the
        // listener came from is asked.
        if(mDismissListener instanceof Activity && ((Activity)mDismissListener).isChangingConfigurations()){
            return;
        }
        // The listener is cleared after reporting, so a second dismiss of the same fragment does
        // not notify the host again.
        if(mDismissListener != null){
            Bundle args = getArguments();
            int dialogNumber = ((args == null) ? 0 : args.getInt(DIALOG_NUMBER));
            mDismissListener.onDismiss(dialogNumber);
            mDismissListener = null; // コールバックは一回だけでいい
        }
    }
}
