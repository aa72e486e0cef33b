/*
 * Shows an error dialog with no title, a message and two buttons, acting on D-pad key releases
 * rather than click listeners. A static flag shared by all instances lets only one such dialog be
 * shown at a time: show sets it once the add transaction commits, and onDismiss clears it. Try
 * again reads the kind given to newInstance. For the error kind it calls the listener from
 * setOnErrorClickListener, so that listener must be set before the user can retry.
 */
package com.brivofen.android.ottplayer.dialogfragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;

public class ErrorDialogFragment extends DialogFragment {

    private static final String ERROR_MSG_KEY = "error_ms_key";
    private static final String KIND = "kind";
    private static final String RECEIVER = "receiver";
    public static final String ERROR = "error";

    /**
     * True from a successful show until onDismiss; while it is set, show on any instance returns
     * at once.
     */
    private static boolean shown;

    private View.OnClickListener onErrorClickListener;

    private Button tryAgainButton;

    private Button exitButton;

    public static ErrorDialogFragment newInstance(String errorMessage, String kind) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_MSG_KEY, errorMessage);
        args.putString(KIND, kind);
        errorDialogFragment.setArguments(args);
        return errorDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets the dialog use the default theme for the chosen style.
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_dialog_fragment, container, false);
        TextView logoutMsg = view.findViewById(R.id.logout_message);
        exitButton = view.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.logout_btn_exit);
        tryAgainButton = view.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.logout_btn_ok);
        logoutMsg.setText(getErrorMessage());

        // Gives try again the initial focus, so a centre press without moving focus retries.
        tryAgainButton.requestFocus();
        getArguments().getString(KIND);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on key releases, and only on the first event of a key (repeat count
                // 0). Returning false lets the dialog's default key handling still run.
                if(event.getAction()!= KeyEvent.ACTION_UP) return false;

                if (event.getRepeatCount() == 0) {
                    // The device's key code is mapped first, so only keys the helper maps to
                    // DPAD_CENTER reach the button actions.
                    int code = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode());

                    switch (code) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (exitButton.hasFocus()) {
                                ExitAppUtil.INSTANCE.exitApp(getActivity());
                            } else if (tryAgainButton.hasFocus()) {
                                handleTryAgainBtnClicked();
                            }
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A missing or empty kind does nothing and leaves the dialog open. Kind ERROR calls the
     * listener with the try-again button and then dismisses; any other non-empty kind only
     * dismisses.
     */
    private boolean handleTryAgainBtnClicked() {
        String fragmentKind = getArguments().getString(KIND);
        if(TextUtils.isEmpty(fragmentKind)){
            return true;
        }
        if(fragmentKind.equals(ERROR)){
            onErrorClickListener.onClick(tryAgainButton);
        }
        dismiss();
        return false;
    }

    /**
     * Falls back to an empty string when there are no arguments or no message.
     */
    private String getErrorMessage() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString(ERROR_MSG_KEY, "");
        } else {
            return "";
        }
    }

    public void setOnErrorClickListener(View.OnClickListener onErrorClickListener) {
        this.onErrorClickListener = onErrorClickListener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (shown) {
            return;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);

        // commit can throw IllegalStateException, for example once the activity's state is saved;
        // the flag then stays false, so a later show can try again.
        try {
            transaction.commit();
            shown = true;
        } catch (IllegalStateException e) {
            // ignore since it's no longer possible to handle the msg
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        super.onDismiss(dialog);
    }
}
