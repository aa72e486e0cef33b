/*
 * Sends login, logout and token-check requests through IApi. login builds the request body from
 * the given email and password with a fixed grant type and a remember-me flag of 1, then wraps the
 * response data in a LoginDataWrapper. The attempt count is supplied by the caller and never
 * changed here; the failure path uses it to decide whether to replace the error.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import retrofit2.Call;

public class LoginService extends ARestService {

    public static final int MAX_TRY_OUTS = 5;


    public void login(String email, String password, int numberOfTryOuts, Boolean useDefaultErrorHandling, WrapperCallback<LoginDataWrapper> callback, IApi api) {

        LoginRequest loginData = new LoginRequest();
        loginData.setEmail(email);
        loginData.setPassword(password);
        loginData.setGrantType("client_credentials");
        loginData.setRememberme(1);

        api.login(loginData).enqueue(new ProxyCallback<>(new WrapperCallback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse) {
                callback.success(new LoginDataWrapper(loginResponse.getData()));
            }

            @Override
            public void failure(Call call, Throwable t) {
                // Only an exact match swaps the error. An attempt number of 5 turns any failure
                // into NoMoreTryOutsException and drops the original throwable, while 3 or 6
                // forward the original.
                if (numberOfTryOuts == MAX_TRY_OUTS) {
                    t = new NoMoreTryOutsException();
                }
                callback.failure(call, t);
            }
        }, useDefaultErrorHandling));
    }


    public void logout(WrapperCallback<Void> callback, IApi api)
    {
        // The raw WrapperCallback hands the body over as Object; since Void has no instances, the
        // cast succeeds only when that body is null.
        api.logout().enqueue(new ProxyCallback<>(new WrapperCallback() {
            @Override
            public void success(Object emptyResponse) {
                callback.success((Void) emptyResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }


    /**
     * showErrorDialog goes to ProxyCallback alongside useDefaultErrorHandling. The callback receives both outcomes.
     */
    public void checkForValidToken(WrapperCallback<Void> callback, IApi api, boolean useDefaultErrorHandling, boolean showErrorDialog) {
        api.checkForValidToken().enqueue(new ProxyCallback<>(new WrapperCallback() {
            @Override
            public void success(Object emptyResponse) {
                callback.success((Void) emptyResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }, useDefaultErrorHandling, showErrorDialog));
    }


    /**
     * Extends Throwable directly, so catch blocks for Exception do not catch it; it can be told
     * apart from other failures by its type.
     */
    public class NoMoreTryOutsException extends Throwable {
    }
}
