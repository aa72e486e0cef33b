package com.brivofen.android.ottplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.brivofen.android.ottplayer.backend.ConfigResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody;
import com.brivofen.android.ottplayer.backend.rest.service.LoginService;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.BadRequestException;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent;
import com.brivofen.android.ottplayer.dialogfragments.ErrorDialogFragment;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;
import com.brivofen.android.ottplayer.utils.ToastUtil;
import com.brivofen.android.ottplayer.views.MontserratStateTextView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Base of the screens that sign in (LoginActivity, InvalidateTokenActivity). It downloads the
 * config from BuildConfig.CONFIG_URL, signs in with a username and password, and follows the
 * database update to the TV screen. Subclasses set the views, start the sign-in their way and show
 * the error dialogs.
 */
public abstract class BaseLoginActivity extends FragmentActivity {

    /**
     * ErrorBody subcodes of a users/login 400 that have their own dialogs. Any other subcode goes
     * to onBadRequest.
     */
    public static final int WRONG_CREDENTIALS_SUBCODE = 200001;
    public static final int INVALID_EMAIL_SUBCODE = 200002;

    private static final OkHttpClient CONFIG_CLIENT = new OkHttpClient();

    private ProgressBar progressBar;
    private MontserratStateTextView accountTextView;
    private EditText userNameInput;
    private EditText passwordInput;
    private Button loginButton;

    private final Handler configRetryHandler = new Handler();
    private okhttp3.Call configCall;

    /**
     * The PIN that toggles developer mode when typed with the number keys on this screen, each
     * digit within LOGIN_INPUT_DELAY_TRESHOLD ms of the previous one.
     */
    private volatile String devPin = ConfigResponse.DEV_PIN_DEFAULT;
    private String typedDevPin = BaseLoginActivityKt.EMPTY;
    private long lastDevPinKeyTime;

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public MontserratStateTextView getAccountTextView() {
        return accountTextView;
    }

    public void setAccountTextView(MontserratStateTextView accountTextView) {
        this.accountTextView = accountTextView;
    }

    public EditText getUserNameInput() {
        return userNameInput;
    }

    public void setUserNameInput(EditText userNameInput) {
        this.userNameInput = userNameInput;
    }

    public EditText getPasswordInput() {
        return passwordInput;
    }

    public void setPasswordInput(EditText passwordInput) {
        this.passwordInput = passwordInput;
    }

    public Button getLoginButton() {
        return loginButton;
    }

    public void setLoginButton(Button loginButton) {
        this.loginButton = loginButton;
    }

    /**
     * Called with the config's base URL once the config is stored.
     */
    protected abstract void initMhApiAndStartAutoLogin(String baseUrl);

    /**
     * Called after a successful sign-in.
     */
    protected abstract void checkForDbUpdates();

    protected abstract void onWrongCredentials();

    protected abstract void onInvalidEmailAddress();

    protected abstract void onBadRequest(int code, String description);

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // A stopped screen neither retries nor acts on a config that arrives late.
        configRetryHandler.removeCallbacksAndMessages(null);
        if (configCall != null) {
            configCall.cancel();
        }
    }

    public SharedPreferences getAppsPreferences() {
        return SharedPreferencesHelper.getAppPrefs();
    }

    /**
     * Call after the input views are set. The button signs in with what the fields hold.
     */
    protected void initTextFieldsAndButton() {
        loginButton.setOnClickListener(v -> executeLoginWithUsernameAndPassword(
                userNameInput.getText().toString(), passwordInput.getText().toString()));
    }

    /**
     * Fetches the config document, stores it (AppPrefs base_url and hockey_app_id, the config DB
     * row, server time, the developer PIN) and then calls initMhApiAndStartAutoLogin. A failure
     * shows its message and tries again after RETRY_INTERVAL ms.
     */
    protected void downloadConfig() {
        configRetryHandler.removeCallbacksAndMessages(null);
        configCall = CONFIG_CLIENT.newCall(new Request.Builder().url(BuildConfig.CONFIG_URL).build());
        configCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(() -> retryDownloadConfig(call, e.toString()));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                ConfigResponse config = null;
                String error;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        config = new Gson().fromJson(body.string(), ConfigResponse.class);
                    }
                    error = response.code() + " " + response.message();
                } catch (Exception e) {
                    error = e.toString();
                }
                if (config == null || config.getData() == null || config.getData().getBaseUrl() == null) {
                    final String message = error;
                    runOnUiThread(() -> retryDownloadConfig(call, message));
                    return;
                }
                final String baseUrl = storeConfig(config.getData());
                runOnUiThread(() -> {
                    if (!call.isCanceled()) {
                        initMhApiAndStartAutoLogin(baseUrl);
                    }
                });
            }
        });
    }

    private void retryDownloadConfig(okhttp3.Call call, String message) {
        if (call.isCanceled()) {
            return;
        }
        ToastUtil.INSTANCE.showStyledToastMessage(this, message, MainActivity.NO_ICON_ID);
        configRetryHandler.postDelayed(this::downloadConfig, InvalidateTokenActivityKt.RETRY_INTERVAL);
    }

    /**
     * Runs on OkHttp's thread. Returns the base URL.
     */
    private String storeConfig(ConfigResponse.Data data) {
        String baseUrl = data.getBaseUrl();
        if (!TextUtils.isEmpty(data.getDevPIN())) {
            devPin = data.getDevPIN();
        }
        ServerTimeHelper.onServerTimeReceived(data.getServerTime());
        getAppsPreferences().edit()
                .putString("base_url", baseUrl)
                .putString("hockey_app_id", data.getHockeyAppId())
                .apply();
        DBManager.Companion.getInstance(getApplicationContext()).updateConfig(new ConfigDbModel(
                baseUrl, System.currentTimeMillis(), data.getLoginDomain(), data.getHockeyAppId()));
        return baseUrl;
    }

    /**
     * Posts users/login. Success keeps the token, its expiry and the credentials, then calls
     * checkForDbUpdates. A 400 goes to the error callbacks; other failures are retried up to
     * LoginService.MAX_TRY_OUTS times and then shown in the error dialog, whose "try again" starts
     * over.
     */
    protected void executeLoginWithUsernameAndPassword(String username, String password) {
        login(username, password, 0, BaseLoginActivityKt.EMPTY);
    }

    private void login(final String username, final String password, final int tryCount,
                       final String lastError) {
        // false: failures, 400s included, reach this callback instead of the default handling.
        MHApi.getInstance().login(new ARestService.WrapperCallback<LoginDataWrapper>() {
            @Override
            public void success(@Nullable LoginDataWrapper body) {
                onLoginSuccess(username, password, body);
            }

            @Override
            public void failure(@Nullable Call call, @NonNull Throwable exception) {
                if (exception instanceof BadRequestException) {
                    onLoginBadRequest(((BadRequestException) exception).getErrorBody());
                } else if (exception instanceof LoginService.NoMoreTryOutsException) {
                    showLoginErrorDialog(username, password, lastError);
                } else {
                    login(username, password, tryCount + 1, exception.toString());
                }
            }
        }, username, password, tryCount, false);
    }

    private void onLoginSuccess(String username, String password, LoginDataWrapper loginData) {
        AuthenticationManager.getInstance().setLoginData(loginData);
        SharedPreferences prefs = getAppsPreferences();
        SecuredSharedPrefsHelper.INSTANCE.putSecureString(LoginActivityKt.LOGIN_TOKEN,
                loginData.getAccessToken(), this, prefs);
        // expiresIn is in seconds, the stored expiry in server-time milliseconds.
        prefs.edit().putLong(BaseLoginActivityKt.TOKEN_EXPIRE_TIME,
                ServerTimeHelper.getCurrentTime() + loginData.getExpiresIn() * 1000L).apply();
        storeCredential(LoginActivityKt.LOGIN_USERNAME, username, prefs);
        storeCredential(LoginActivityKt.LOGIN_PASSWORD, password, prefs);
        checkForDbUpdates();
    }

    /**
     * Stored securely. Where secure storage fails it leaves no value under the key, and the plain
     * value written then is what the next start's sign-in reads.
     */
    private void storeCredential(String key, String value, SharedPreferences prefs) {
        SecuredSharedPrefsHelper.INSTANCE.putSecureString(key, value, this, prefs);
        if (!prefs.contains(key)) {
            prefs.edit().putString(key, value).apply();
        }
    }

    private void onLoginBadRequest(@Nullable ErrorBody error) {
        int subcode = error != null ? error.getSubcode() : ARestService.BAD_REQUEST_CODE;
        String description = error != null && error.getDescription() != null
                ? error.getDescription() : BaseLoginActivityKt.EMPTY;
        if (subcode == WRONG_CREDENTIALS_SUBCODE) {
            onWrongCredentials();
        } else if (subcode == INVALID_EMAIL_SUBCODE) {
            onInvalidEmailAddress();
        } else {
            onBadRequest(subcode, description);
        }
    }

    private void showLoginErrorDialog(String username, String password, String message) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message, ErrorDialogFragment.ERROR);
        dialog.setCancelable(false);
        dialog.setOnErrorClickListener(v -> executeLoginWithUsernameAndPassword(username, password));
        dialog.show(getFragmentManager(), ARestService.ERROR_MSG_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Opens the TV screen as a new task, so the sign-in screens are gone and MainActivity loads
     * the channels with the new login.
     */
    protected void goToTelevision() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Each event carries the progress made since the previous one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDbUpdateProgress(DbUpdateProgressEvent event) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(event.getProgress());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDbUpdateFinished(DbUpdateFinishedEvent event) {
        goToTelevision();
    }

    /**
     * Watches the number keys for the developer PIN; the keys still reach the focused view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            onDevPinDigit(keyCode - BaseLoginActivityKt.KEY_CODE_MODIFIER);
        }
        return super.dispatchKeyEvent(event);
    }

    private void onDevPinDigit(int digit) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastDevPinKeyTime > BaseLoginActivityKt.LOGIN_INPUT_DELAY_TRESHOLD) {
            typedDevPin = BaseLoginActivityKt.EMPTY;
        }
        lastDevPinKeyTime = now;
        typedDevPin += digit;
        if (typedDevPin.endsWith(devPin)) {
            typedDevPin = BaseLoginActivityKt.EMPTY;
            SharedPreferences prefs = getAppsPreferences();
            boolean isDev = !prefs.getBoolean(BaseLoginActivityKt.IS_DEV_KEY, false);
            prefs.edit().putBoolean(BaseLoginActivityKt.IS_DEV_KEY, isDev).apply();
            ToastUtil.INSTANCE.showStyledToastMessage(this,
                    BaseLoginActivityKt.IS_DEV_KEY + BaseLoginActivityKt.SPACE_CHAR + isDev, MainActivity.NO_ICON_ID);
        }
    }
}
