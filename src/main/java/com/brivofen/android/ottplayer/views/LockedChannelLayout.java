/*
 * Shows a PIN prompt over a locked channel and decides from key presses whether to unlock it. The
 * host calls showPassword first, which stores the channel and prepares the masked, focused field.
 * After that, key events go to handleKeyEvent. That method checks the PIN once four characters are
 * present and passes digit, delete and center keys on to the field. On up or down navigation it
 * leaves this view and switches channel.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.PasswordTransformationMethod;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class LockedChannelLayout extends RelativeLayout {

    public final static int PASSWORD_LENGTH = 4;

    private MainActivity mContext;
    private ChannelItem mChannelItem;

    private ImageView channelLogo;
    private EditText passwordField;
    private InputMethodManager imm;

    public LockedChannelLayout(Context context) {
        super(context);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        // The cast means this view can only be created with MainActivity as its context; any other
        // context throws ClassCastException.
        mContext = (MainActivity) context;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.locked_channel_view, this, true);
        channelLogo = view.findViewById(R.id.channel_logo_password_check);
        passwordField = view.findViewById(R.id.password_field_et);

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initPasswordField(Context context, EditText passwordField) {
        // The phone input type brings up a numeric keypad, and the transformation masks each
        // entered character.
        passwordField.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setText("");
        // Focus is requested before showSoftInput because the keyboard is shown for the focused
        // field.
        passwordField.requestFocus();
        passwordField.setBackground(context.getResources().getDrawable(R.drawable.input_bar_pass_active, context.getTheme()));
        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Compares the typed text with the PIN of the channel stored by showPassword, so showPassword
     * must run first.
     */
    private void onUnlockBtnClicked(EditText passwordField, ChannelItem channelItem){
        if (passwordField.getText().toString().equals(mChannelItem.getLockedPin())) {
            ToastUtil.INSTANCE.showStyledToastMessage(mContext, mContext.getString(R.string.unlocked_channel), MainActivity.NO_ICON_ID);

            ChannelController.INSTANCE.temporaryUnlockChannelsWithSamePin(channelItem.getId());

            mContext.playChannelItem(channelItem);

            handleStateChangedToLive(mContext);

        } else {
            ToastUtil.INSTANCE.showStyledToastMessage(mContext, mContext.getString(R.string.wrong_password), MainActivity.NO_ICON_ID);

            // A wrong PIN empties the field and refocuses it, so the next attempt starts from the
            // first digit.
            passwordField.setText("");
            passwordField.requestFocus();
        }
    }

    /**
     * Returns true when the event was used here or by the field, and false to leave it to the
     * caller. The length check runs before the key is examined. For example, after typing 1, 2, 3,
     * 4, the next event of any key or action submits the PIN.
     */
    public boolean handleKeyEvent(KeyEvent event, boolean isNumberKeyEvent) {

        int keyCode = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode());

        if (passwordField.length() == PASSWORD_LENGTH) {
            onUnlockBtnClicked(passwordField, mChannelItem);
            return true;
        }

        // Only the press of back is declined here, leaving it to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            // Drops a whole inserted chunk and shows a toast if any character is not a digit;
            // returning null keeps the input as typed. Inserting "12a" adds nothing.
            InputFilter numbersOnly = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    while (start < end) {
                        if (!Character.isDigit(source.charAt(start))) {
                            ToastUtil.INSTANCE.showStyledToastMessage(mContext, mContext.getString(R.string.only_numbers), MainActivity.NO_ICON_ID);
                            return "";
                        }
                        start++;
                    }
                    return null;
                }
            };
            // This replaces any earlier filters on the field and is installed again on every
            // center press, before the event reaches the field.
            passwordField.setFilters(new InputFilter[]{numbersOnly});
            return super.dispatchKeyEvent(event);

        } else if (isNumberKeyEvent
                || (keyCode == KeyEvent.KEYCODE_DEL)) {
            // Digits and delete reach the focused field through normal dispatch; the caller
            // decides what counts as a number key.
            return super.dispatchKeyEvent(event);
        } else if (DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode)) {
            // The channel switches on the press only, but true is returned for both press and
            // release, so neither reaches the caller.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mContext);
                mContext.controller.nextChannel();
            }
            return true;
        } else if (DPadKeyHelper.INSTANCE.isDownNavigationEvent(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(mContext);
                mContext.controller.previousChanel();
            }
            return true;
        }

        return false;
    }

    private void handleStateChangedToLive(MainActivity mContext) {
        mContext.changeMainView(false);
    }

    public void updateChannelLogo(ChannelItem channelItem) {
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(channelLogo, channelItem.getImages());
    }

    public void showPassword(ChannelItem channelItem) {

        mChannelItem = channelItem;

        initPasswordField(mContext, passwordField);
    }
}
