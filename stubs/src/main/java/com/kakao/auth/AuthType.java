// Stand-in for the Kakao SDK: how Session.open signs in; the stand-in has one way, its dialog.
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
