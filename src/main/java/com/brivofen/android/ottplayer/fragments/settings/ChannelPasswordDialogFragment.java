/*
 * Asks for a channel's numeric PIN in a dialog with no title and reports whether it matched. An
 * input filter allows digits only, and the key listener set in onResume runs the check once four
 * characters are entered. On a match the target fragment gets RESULT_OK through onActivityResult
 * and the dialog closes. On a mismatch the field is cleared for another try; either way an
 * optional OnPasswordCheckedListener learns the outcome.
 */
package com.brivofen.android.ottplayer.fragments.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.PasswordTransformationMethod;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class ChannelPasswordDialogFragment extends DialogFragment {

    /**
     * Passed to the toast helper as its icon argument where no icon is shown.
     */
    private static final int NO_ICON_ID = -1;
    public static final int CHANNEL_PASSWORD_DIALOG_REQUEST = 512;
    public static final String CHANNEL_PASSWORD_DIALOG_FRAGMENT_TAG = "channel_password_dialog_fragment_tag";
    private static final String CHANNEL_ID_ARG = "channel_id";

    private EditText mPasswordEditText;
    private ChannelItem currentChannel;
    private OnPasswordCheckedListener onPasswordCheckListener;


    /**
     * The channel must be set before any key is handled, since onDeactivatePressed reads its PIN.
     * Its id is also kept in the arguments, so a dialog the system recreates finds it again.
     */
    public static ChannelPasswordDialogFragment newInstance(ChannelItem channelItem) {
        ChannelPasswordDialogFragment instance = new ChannelPasswordDialogFragment();
        instance.setCurrentChannel(channelItem);
        Bundle args = new Bundle();
        args.putString(CHANNEL_ID_ARG, channelItem == null ? null : channelItem.getId());
        instance.setArguments(args);
        return  instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the channel up only when the field is empty, so a channel set through
        // setCurrentChannel wins over the stored id.
        if (currentChannel == null && getArguments() != null) {
            currentChannel = ChannelController.INSTANCE.getChannelById(getArguments().getString(CHANNEL_ID_ARG));
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_channel_password, container, false);

        mPasswordEditText = view.findViewById(R.id.channel_password_et_password);
        // The phone input type brings up a numeric-style keyboard, but the filter below still
        // rejects any non-digit.
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        InputFilter  filter= new InputFilter() {
            @Override

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One non-digit rejects the whole insertion with a toast: returning an empty
                // string drops it, so pasting "12a" inserts nothing, while null keeps the source
                // as typed.
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getString(R.string.only_numbers), NO_ICON_ID);
                        return "";
                    }
                } // Accept the input
                return null;
            }
        };

        mPasswordEditText.setFilters(new InputFilter[]{filter});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles key releases only. The length check comes before the key-code checks, so once
        // the field holds four characters, the next release of any key, Back included, runs the
        // PIN check instead of its usual action.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            int code = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode());
            if (mPasswordEditText.getText().length() == 4) {
                onDeactivatePressed();
                return false;
            }
            // Back closes the dialog and consumes the key; Up moves the cursor to the end of the
            // text.
            if (KeyEvent.KEYCODE_BACK == code) {
                getDialog().dismiss();
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                handleUpNavigation();
                return true;
            }
            return false;
        });
    }

    public void setOnPasswordCheckListener(OnPasswordCheckedListener onPasswordCheckListener) {
        this.onPasswordCheckListener = onPasswordCheckListener;
    }

    private void handleUpNavigation() {
        if (mPasswordEditText.isFocused()) {
            mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        }
    }


    /**
     * Compares the text with the channel's locked PIN as strings, so the channel must be set. On a
     * match with no target fragment, the dialog still closes but shows no toast and sends no
     * result.
     */
    private void onDeactivatePressed() {
        boolean isPasswordCorrect = true;
        if (mPasswordEditText.getText().toString().equals(currentChannel.getLockedPin())) {
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.unlocked_channel), NO_ICON_ID);
                // Passes the activity's own intent as the result data.
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
            dismiss();
        } else {
            isPasswordCorrect = false;
            ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.wrong_password), NO_ICON_ID);
            mPasswordEditText.clearComposingText();
            mPasswordEditText.setText("");
        }

        // Runs after either branch, so the listener hears of failures as well as successes.
        if (onPasswordCheckListener != null) {
            onPasswordCheckListener.onPasswordCheck(isPasswordCorrect);
        }
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
    }

    /**
     * Receives true when the entered text matched the PIN, false otherwise.
     */
    public interface OnPasswordCheckedListener {
        void onPasswordCheck(boolean checked);
    }
}
