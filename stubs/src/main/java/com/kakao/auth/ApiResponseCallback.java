// Stand-in for the Kakao SDK: receives the outcome of an API call made in the current session.
package com.kakao.auth;

import com.kakao.network.ErrorResult;

public abstract class ApiResponseCallback<T> {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onSuccess(T result);

    public abstract void onFailure(ErrorResult errorResult);
}
