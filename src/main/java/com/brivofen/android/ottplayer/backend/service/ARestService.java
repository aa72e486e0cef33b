/*
 * Routes the results of Retrofit requests through shared error handling before they reach a
 * caller's WrapperCallback. ProxyCallback gets each response or network failure. An unsuccessful,
 * bodyless response with default handling on goes to handleErrorFromServer. That method parses the
 * ErrorBody and, by its subcode, reports a SubCodeException, re-checks the session, or opens
 * InvalidateTokenActivity, and it may also show a retry dialog. Other results go straight to
 * success or failure. All dialogs and navigation use the enclosing service's activity, which
 * registerContext sets and unregisterContext clears, and they do nothing while it is null.
 */
package com.brivofen.android.ottplayer.backend.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;

import com.google.gson.Gson;
import com.brivofen.android.ottplayer.InvalidateTokenActivity;
import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.dialogfragments.ErrorDialogFragment;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.utils.LogUtils;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ARestService {

    /**
     * success gets the body cast to T, which is null for a bodyless 2xx. failure gets the call and
     * the cause, often BadRequestException, SubCodeException or a RuntimeException.
     */
    public interface WrapperCallback<T> {
        void success(@Nullable T body);

        void failure(@Nullable Call call, @NonNull Throwable exception);
    }

    /**
     * This class is inner, not static, so it can reach the enclosing service's activity and dialog
     * helpers. It implements the raw Callback, so bodies reach the wrapper through an unchecked
     * cast to T.
     */
    public class ProxyCallback<T> implements Callback {

        /**
         * May be null: onResponse and onFailure then skip reporting.
         */
        WrapperCallback<T> realcallback;
        /**
         * When true, unsuccessful bodyless responses go to handleErrorFromServer instead of
         * straight to realcallback.
         */
        private boolean useDefaultErrorHandling;
        /**
         * Checked both in handleErrorFromServer and in onFailure.
         */
        private boolean mShowErrorDialog;

        public ProxyCallback(WrapperCallback<T> wrapper) {
            // Both default handling and the dialog are on.
            this(wrapper, true);
        }

        public ProxyCallback(WrapperCallback<T> wrapper, boolean useDefaultErrorHandling) {
            // The dialog follows the default-handling flag.
            this(wrapper, useDefaultErrorHandling, useDefaultErrorHandling);
        }

        public ProxyCallback(WrapperCallback<T> callback, boolean useDefaultErrorHandling, boolean showErrorDialog) {
            this.realcallback = callback;
            this.useDefaultErrorHandling = useDefaultErrorHandling;
            this.mShowErrorDialog = showErrorDialog;
        }

        @Override
        public void onResponse(Call call, final Response response) {
            // Default handling takes over only for an unsuccessful response that has no body; a
            // bodyless 2xx (e.g. 201 or 204) is a success. It reports to realcallback only for a few
            // subcodes or through a silent login. Otherwise only the dialog may appear.
            if (response != null && response.body() == null && !response.isSuccessful() && useDefaultErrorHandling) {
                // Retrofit leaves body() null for every non-2xx response, so error codes reach the
                // branches below in practice only when default handling is off.
                handleErrorFromServer(call, response);
            } else if (realcallback != null && response != null) {
                try {
                    if (response.isSuccessful()) {
                        // The cast is unchecked because of erasure, so a wrong type surfaces only
                        // where the caller uses the body.
                        realcallback.success((T) response.body());
                    } else if (response.code() == BAD_REQUEST_CODE) {
                        ErrorBody error = null;
                        try {
                            // An unreadable or non-JSON body leaves error null, and
                            // BadRequestException is still built with null.
                            error = new Gson().fromJson(response.errorBody().string(),
                                    ErrorBody.class);
                        } catch (Exception e) {
                            error = null;
                        }
                        realcallback.failure(call, new BadRequestException(error));
                    } else {
                        realcallback.failure(call, new RuntimeException("Something went wrong."));
                    }
                } catch (ClassCastException e) {
                    // A ClassCastException thrown from within success or failure is only printed,
                    // and the caller hears nothing more.
                    e.printStackTrace();
                }
            } else if (realcallback != null) {
                // Reached when the response itself is null.
                realcallback.failure(call, new RuntimeException("Something went wrong."));
            }
        }

        private void handleErrorFromServer(Call call, Response response) {
            ErrorBody error = null;
            String errorMessage = null;
            try {
                // An OkHttp ResponseBody can be read once, so the text is taken here and then
                // parsed.
                errorMessage = response.errorBody().string();
                error = new Gson().fromJson(errorMessage, ErrorBody.class);
            } catch (Exception e) {
                error = null;
                e.printStackTrace();
            }
            // The raw body text is dropped. The dialog shows the HTTP status message, or the
            // ErrorBody description when parsing worked.
            errorMessage = response.message();
            if (error != null) {
                errorMessage = error.getDescription();
                int subCode = error.getSubcode();
                // Subcodes 200003 and 200019 go to the caller as a SubCodeException, 200004 goes
                // to the session check, and 200020 and 200021 open the token screen. Any other
                // subcode only leads to the dialog, which can follow every case.
                switch (subCode) {
                    case 200003:
                    case 200019:
                        realcallback.failure(call, new SubCodeException(subCode));
                        break;
                    case 200004:
                        handleParallelSessionsExceeded(call);
                        break;
                    case 200020:
                    case 200021:
                        goToInvalidateToken();
                }

            }
            if (mShowErrorDialog) {
                // Tapping the dialog sends a clone of the call back through this same proxy, so
                // the retry gets identical handling.
                showErrorDialog(errorMessage, "error", (view) -> {
                    enqueueCall(call);
                });
            }
        }

        private void handleParallelSessionsExceeded(Call call) {
            final SharedPreferences appPrefs = SharedPreferencesHelper.getAppPrefs();
            // A missing key gives 0, so any positive server time counts as expired and leads to
            // silentLogin.
            long tokenLastValidTime = appPrefs.getLong("token_expire_time", 0);
            Date tokenExpiration = new Date();
            tokenExpiration.setTime(tokenLastValidTime);

            Date currentTime = new Date();
            currentTime.setTime(ServerTimeHelper.getCurrentTime());

            // With an expiry of 1000 ms and a server time of 900 ms, the session counts as still
            // valid, so the activity is finished and the token screen opens. At 1100 ms the app
            // logs in silently instead.
            boolean isLoggedIn = currentTime.before(tokenExpiration);

            // Without a registered activity, neither path runs and the caller is not notified.
            if (activity == null) {
                return;
            }
            if (isLoggedIn) {
                activity.finish();
                goToInvalidateToken();
            } else {
                silentLogin(call);
            }
        }

        @Override
        public void onFailure(Call call, Throwable e) {
            // Covers network and conversion errors. The dialog and the caller's failure can both
            // happen for the same error.
            LogUtils.LOGD("OnFailure " + e.getMessage());
            LogUtils.LOGD("OnFailure " + e.getLocalizedMessage());
            e.printStackTrace();
            if (mShowErrorDialog) {
                showErrorDialog(e.getMessage(), "error", (view) -> {
                    enqueueCall(call);
                });
            }
            if (realcallback != null) {
                realcallback.failure(call, e);

            }
        }

        /**
         * Logs in again with the credentials kept in secured prefs, or plain where those fail, and
         * then sends the failed request again; a failed login goes to the caller's failure. If
         * either credential is missing, nothing is sent and the caller is not notified.
         */
        private void silentLogin(final Call failedCall) {
            final Context context = BaseApplication.getAppContext();
            final SharedPreferences appPrefs = SharedPreferencesHelper.getAppPrefs();

            String username = SecuredSharedPrefsHelper.INSTANCE.getSecureString("loginUsername", null, context, appPrefs);
            String password = SecuredSharedPrefsHelper.INSTANCE.getSecureString("loginPassword", null, context, appPrefs);
            // Where secure storage fails, sign-in keeps them plain under the same keys.
            if (username == null || password == null) {
                // Both values are taken from plain prefs, even if only one secure value was
                // missing.
                username = appPrefs.getString("loginUsername", null);
                password = appPrefs.getString("loginPassword", null);
            }
            if (username != null && password != null) {
                WrapperCallback<LoginDataWrapper> callback = new WrapperCallback<LoginDataWrapper>() {
                    @Override
                    public void success(@Nullable LoginDataWrapper body) {
                        AuthenticationManager.getInstance().setLoginData(body);

                        SecuredSharedPrefsHelper.INSTANCE.putSecureString("login_token",
                                body.getAccessToken(),
                                context,
                                appPrefs);
                        // The expiry is in server time, in ms. An expiresIn of 3600 gives the
                        // current time plus 3,600,000.
                        long tokenExpTime = ServerTimeHelper.getCurrentTime() +
                                (body.getExpiresIn() * 1000L);

                        appPrefs.edit().putLong("token_expire_time", tokenExpTime)
                                .apply();

                        // The failed request goes out again, now with the new token, and its
                        // answer reaches the caller.
                        enqueueCall(failedCall);
                    }

                    @Override
                    public void failure(@Nullable Call call, @NonNull Throwable exception) {
                        // The caller sees the original request as failed, not the login call.
                        realcallback.failure(failedCall, exception);
                    }
                };
                // Default handling is off for this login, so its own error does not start the
                // dialog or another silent login.
                MHApi.getInstance().login(callback, username, password, 0, false);
            }
        }

        private void enqueueCall(Call call) {
            // A Retrofit Call runs only once, so a retry needs a clone.
            call.clone().enqueue(this);
        }
    }

    public static final String ERROR_MSG_DIALOG_FRAGMENT_TAG = "error_message_dialog_fargment_tag";
    /**
     * Shared by all ProxyCallbacks of this service, and set from MHApi.registerActivity.
     */
    protected Activity activity;
    public static final int BAD_REQUEST_CODE = 400;

    private void goToInvalidateToken() {
        if (activity == null) {
            return;
        }
        Intent intetnt = new Intent(activity, InvalidateTokenActivity.class);
        // If InvalidateTokenActivity is already in the task, the activities above it are cleared
        // and the existing instance receives the intent instead of a new one being made.
        intetnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intetnt);
    }

    private void showErrorDialog(String localizedMessage, String errorType, View.OnClickListener onClickListener) {
        if (activity != null) {
            ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(localizedMessage, errorType);
            // Back and outside taps can't dismiss the dialog.
            dialogFragment.setCancelable(false);
            dialogFragment.setOnErrorClickListener(onClickListener);
            dialogFragment.show(activity.getFragmentManager(), ERROR_MSG_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Called for every service by MHApi.registerActivity, and cleared again by unregisterActivity.
     */
    void registerContext(Activity context) {
        this.activity = context;
    }

    void unregisterContext() {
        this.activity = null;
    }


}
