package com.solronix.finevu2.util;

import android.os.Bundle;

import com.solronix.finevu2.ui.HomeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 파이어베이스 구글 관련 Tag
 */
public class FirebaseEventAPI {
    /**
     * Every click is logged under this single event name. Which button was pressed travels only in
     * the ITEM_NAME parameter, so reports must filter on that parameter, not on event names.
     */
    private final static String FIREBASEANALYTICS_EVENT_NAME_BUTTON = "button";
    public final static String FIREBASEANALYTICS_BUTTON_CLICK = "click_event";
    public static String mModelName = "";

    // base usage
    public static final String BTN_AD_CLOSE                       ="BTN_AD_CLOSE";  // 광고 닫기 버튼

    // main usage
    public static final String BTN_MAIN_LTE_STATE                 ="BTN_MAIN_LTE_STATE";  // LTE 상태
    /**
     * Like every constant in this class, the value equals the identifier and is sent verbatim as
     * ITEM_NAME. Changing a value splits its analytics history across two item names; renaming
     * only the Java identifier does not.
     */
    public static final String BTN_MAIN_LTE_REMOCON               ="BTN_MAIN_LTE_REMOCON";  // LTE 원격제어
    public static final String BTN_MAIN_LTE_DRIVE_SCORE           ="BTN_MAIN_LTE_DRIVE_SCORE";  // LTE 안전운전 점수
    public static final String BTN_MAIN_LTE_IMPACT                ="BTN_MAIN_LTE_IMPACT";  // LTE 충격 모니터링
    public static final String BTN_MAIN_LTE_PARKING_IMG           ="BTN_MAIN_LTE_PARKING_IMG";  // LTE 파킹 스냅샷
    /**
     * This is a separate item from BTN_MAIN_LTE_PARKING_IMG, so a combined parking snapshot count
     * needs both names.
     */
    public static final String BTN_MAIN_PARKING_IMG               ="BTN_MAIN_PARKING_IMG";  //<BTN_MAIN:파킹 스냅샷>
    public static final String BTN_MAIN_VIDEO                     ="BTN_MAIN_VIDEO";  // 영상확인
    public static final String BTN_MAIN_MYCAR_POS                 ="BTN_MAIN_MYCAR_POS";  // 내차위치
    public static final String BTN_MAIN_HISTORY                   ="BTN_MAIN_HISTORY";  // 이력
    public static final String BTN_MAIN_REMOCON                   ="BTN_MAIN_REMOCON";  // 원격제어
    public static final String BTN_MAIN_ECALL                     ="BTN_MAIN_ECALL";  // 긴급통화
    public static final String BTN_MAIN_SETTING                   ="BTN_MAIN_SETTING";  // 설정
    public static final String BTN_MAIN_AD                        ="BTN_MAIN_AD";  // 광고

    public static final String BTN_MAIN_AI                        ="BTN_MAIN_AI";  // AI 하이라이트
    public static final String BTN_MAIN_PARKING_IMPACT_ALARM      ="BTN_MAIN_PARKING_IMPACT_ALARM";  // 주차충격 알림 표시
    // AI 모터 부문 실렉터
    public static final String BTN_AI_DESIGN                      ="BTN_AI_DESIGN";  // 꾸미기
    public static final String BTN_AI_CUT                         ="BTN_AI_CUT";  // 구간편집
    public static final String BTN_AI_SPEED                       ="BTN_AI_SPEED";  // 배속 선택
    public static final String BTN_AI_SIZE                        ="BTN_AI_SIZE";  // 크기 선택
    public static final String BTN_AI_EDIT_NEXT                   ="BTN_AI_EDIT_NEXT";  // 꾸미기 다음
    public static final String BTN_AI_FILE_NEXT                   ="BTN_AI_FILE_NEXT";  // 파일이름 다음
    public static final String BTN_AI_FINISH                      ="BTN_AI_FINISH";  // 제작 완료
    public static final String BTN_AI_SHARE                       ="BTN_AI_SHARE";  // 공유하기
    public static final String BTN_AI_RESTART                     ="BTN_AI_RESTART";  // 다시 제작하기
    /**
     * P1 to P3 are the three choices of one selector. Each choice is its own item name rather than
     * one name with a value, so a new choice needs a new constant here.
     */
    public static final String BTN_AI_DESIGN_P1                   ="BTN_AI_DESIGN_P1";  // 꾸미기_틀 선택 (스타일의 P1-P3 )
    public static final String BTN_AI_DESIGN_P2                   ="BTN_AI_DESIGN_P2";  // 꾸미기_틀 선택 (스타일의 P1-P3 )
    public static final String BTN_AI_DESIGN_P3                   ="BTN_AI_DESIGN_P3";  // 꾸미기_틀 선택 (스타일의 P1-P3 )
    /**
     * The speed choices follow the same scheme: one item name per choice.
     */
    public static final String BTN_AI_SPEED_S1                    ="BTN_AI_SPEED_S1";  //<BTN_AI:배속 선택 (S1-S3)>
    public static final String BTN_AI_SPEED_S2                    ="BTN_AI_SPEED_S2";  //<BTN_AI:배속 선택 (S1-S3)>
    public static final String BTN_AI_SPEED_S3                    ="BTN_AI_SPEED_S3";  //<BTN_AI:배속 선택 (S1-S3)>
    /**
     * The size appears only inside the item name text. No separate resolution parameter is sent.
     */
    public static final String BTN_AI_SIZE_720                    ="BTN_AI_SIZE_720";  // BTN_AI:크기 선택 (720/540/원본)
    public static final String BTN_AI_SIZE_540                    ="BTN_AI_SIZE_540";  //BTN_AI:크기 선택 (720/540/원본)
    public static final String BTN_AI_SIZE_ORG                    ="BTN_AI_SIZE_ORG";  //BTN_AI:크기 선택 (720/540/원본)

    // Main usage Evenet
    public static final String BTN_EVENT_DRIVE_CALENDAR           ="BTN_EVENT_DRIVE_CALENDAR";  // 주행 캘린더
    public static final String BTN_EVENT_DRIVE_LIST               ="BTN_EVENT_DRIVE_LIST";  // 주행기록 목록
    public static final String BTN_EVENT_TAB_TOW                  ="BTN_EVENT_TAB_TOW";  // 견인
    public static final String BTN_EVENT_TAB_LIST_IMPACT          ="BTN_EVENT_TAB_LIST_IMPACT";  // 리스트 충격감지
    public static final String BTN_EVENT_TAB_P_IMPACT             ="BTN_EVENT_TAB_P_IMPACT";  // 주차충격감지
    public static final String BTN_EVENT_TAB_PWR_OFF              ="BTN_EVENT_TAB_PWR_OFF";  // 전원 OFF
    public static final String BTN_EVENT_TAB_BATT_OFF             ="BTN_EVENT_TAB_BATT_OFF";  // 배터리 OFF
    public static final String BTN_EVENT_TAB_TEMP_OFF             ="BTN_EVENT_TAB_TEMP_OFF";  // 온도 위험 OFF
    public static final String BTN_EVENT_TAB_MODEM_LOW_OFF        ="BTN_EVENT_TAB_MODEM_LOW_OFF";  // 다날 충전 OFF
    /**
     * The HIGH, MID and LOW suffixes name tiers, not durations. The 15, 60 and 180 second lengths
     * are known only from the notes beside them.
     */
    public static final String BTN_EVENT_TAB_P_IMPACT_AI_HIGH     ="BTN_EVENT_TAB_P_IMPACT_AI_HIGH";  // 3D 충격 감지: 15초주차하이라이트<주차충격감지영상 실렉터>
    public static final String BTN_EVENT_TAB_P_IMPACT_AI_MID      ="BTN_EVENT_TAB_P_IMPACT_AI_MID";  // 3D 충격 감지: 60초주차하이라이트 <주차충격감지영상 실렉터>
    public static final String BTN_EVENT_TAB_P_IMPACT_AI_LOW      ="BTN_EVENT_TAB_P_IMPACT_AI_LOW";  // 3D 충격 감지: 180초주차하이라이트 <주차충격감지영상 실렉터>
    public static final String BTN_EVENT_TAB_SHOW_ALL             ="BTN_EVENT_TAB_SHOW_ALL";  // 전체 보기 <이벤트 실렉터>
    public static final String BTN_EVENT_TAB_EVENT                ="BTN_EVENT_TAB_EVENT";  // 이벤트 <이벤트 실렉터>
    public static final String BTN_EVENT_TAB_CALENDAR             ="BTN_EVENT_TAB_CALENDAR";  // 캘린더 <이벤트 실렉터>
    public static final String BTN_EVENT_TAB_DRIVE                ="BTN_EVENT_TAB_DRIVE";  // 주행기록 <이벤트 실렉터>

    // setting 기록
    public static final String BTN_SET_LTE_ADD_MODEM              ="BTN_SET_LTE_ADD_MODEM";  // 설정: 모뎀추가
    public static final String BTN_SET_LTE_ACCOUNT                ="BTN_SET_LTE_ACCOUNT";  // 설정: LTE계정
    public static final String BTN_SET_LTE_LOGOUT                 ="BTN_SET_LTE_LOGOUT";  // 설정: LTE로그 아웃
    public static final String BTN_SET_LTE_EXTENTION              ="BTN_SET_LTE_EXTENTION";  // LTE 연장 설정 <팝업>
    public static final String BTN_SET_LTE_SIGNOUT                ="BTN_SET_LTE_SIGNOUT";  // LTE 회원탈퇴
    /**
     * The popup open and its confirmation are logged as separate items, so comparing the two
     * counts shows how many sign-out popups were confirmed.
     */
    public static final String BTN_SET_LTE_SIGNOUT_OK             ="BTN_SET_LTE_SIGNOUT_OK";  //BTN_SET_LTE_SIGNOUT_OK:LTE 회원탈퇴 <팝업>

    public static final String BTN_SET_UPDATE                     ="BTN_SET_UPDATE";  // 설정: 업데이트
    public static final String BTN_SET_UPDATE_APP                 ="BTN_SET_UPDATE_APP";  //<BTN_SET:업데이트 >
    public static final String BTN_SET_UPDATE_SW                  ="BTN_SET_UPDATE_SW";  // update SW: <BTN_SET:업데이트 >
    public static final String BTN_SET_UPDATE_SAFE_DRIVE          ="BTN_SET_UPDATE_SAFE_DRIVE";  //update SafeDrive: <BTN_SET:업데이트 >
    public static final String BTN_SET_CS                         ="BTN_SET_CS";  // 설정: 고객센터
    public static final String BTN_SET_BBX                        ="BTN_SET_BBX";  // 설정: BBX상태
    public static final String BTN_SET_BBX_APPLY                  ="BTN_SET_BBX_APPLY";  // 설정: BBX적용
    public static final String BTN_SET_BBX_RESET                  ="BTN_SET_BBX_RESET";  // 설정: BBX초기화
    public static final String BTN_SET_HELP                       ="BTN_SET_HELP";  // 설정: 도움말
    public static final String BTN_SET_OPENSOURCE                 ="BTN_SET_OPENSOURCE";  // 설정: 오픈소스
    public static final String BTN_SET_PUSH                       ="BTN_SET_PUSH";  // 설정: 푸시설정
    public static final String BTN_SET_AGREEMENT                  ="BTN_SET_AGREEMENT";  // 설정: 약관
    public static final String BTN_SET_PRECAUTIONS                ="BTN_SET_PRECAUTIONS";  // 설정: 주의사항
    public static final String BTN_SET_MOBILE_WEB                 ="BTN_SET_MOBILE_WEB";  // 설정: 모바일 웹
    public static final String BTN_SET_APP_RESET                  ="BTN_SET_APP_RESET";  // 설정: 앱 초기화
    public static final String BTN_SET_MODEL_CHANGE               ="BTN_SET_MODEL_CHANGE";  // 설정: 모델 변경

    public static final String BTN_POPUP_CONNECTED_EXTEND         ="BTN_POPUP_CONNECTED_EXTEND";  //<Connected:연장하기>

    public static final String BTN_VIDEO_NORMAL                   ="BTN_VIDEO_NORMAL";
    public static final String BTN_VIDEO_PARKING_IMPACT           ="BTN_VIDEO_PARKING_IMPACT";
    public static final String BTN_VIDEO_DRIVING_IMPACT           ="BTN_VIDEO_DRIVING_IMPACT";
    public static final String BTN_VIDEO_MY_FOLDER                ="BTN_VIDEO_MY_FOLDER";
    public static final String BTN_VIDEO_EMERGENCY_RECORDING      ="BTN_VIDEO_EMERGENCY_RECORDING";  // 긴급영상
    public static final String BTN_VIDEO_PARKING_MOTION           ="BTN_VIDEO_PARKING_MOTION";
    public static final String BTN_VIDEO_SHARE                    ="BTN_VIDEO_SHARE";
    public static final String BTN_VIDEO_DELETE                   ="BTN_VIDEO_DELETE";
    public static final String BTN_VIDEO_DOWNLOAD                 ="BTN_VIDEO_DOWNLOAD";


    /**
     * The BTN_REMOCON_* and BTN_REMO_LTE_* prefixes are distinct item names for matching controls.
     * Counting one control across both paths needs both names.
     */
    public static final String BTN_REMOCON_PARKING_MODE           ="BTN_REMOCON_PARKING_MODE";
    public static final String BTN_REMOCON_RECORD                 ="BTN_REMOCON_RECORD"; // 주행영상 기록
    public static final String BTN_REMOCON_LED                    ="BTN_REMOCON_LED"; // LED
    public static final String BTN_REMOCON_MIC                    ="BTN_REMOCON_MIC"; // MIC
    public static final String BTN_REMOCON_LCD                    ="BTN_REMOCON_LCD"; // LCD
    public static final String BTN_REMOCON_ADAS_SPK               ="BTN_REMOCON_ADAS_SPK"; // ADAS 스피커
    public static final String BTN_REMOCON_CAPTURE                ="BTN_REMOCON_CAPTURE"; // CAPTURE

    // lte usage
    public static final String BTN_REMO_LTE_PWR                  ="BTN_REMO_LTE_PWR";  // 원격제어 > 전원
    public static final String BTN_REMO_LTE_REC                  ="BTN_REMO_LTE_REC";  // 원격제어 > 녹화
    public static final String BTN_REMO_LTE_LED                  ="BTN_REMO_LTE_LED";  // 원격제어 > LED
    public static final String BTN_REMO_LTE_MIC                  ="BTN_REMO_LTE_MIC";  // 원격제어 > MIC
    public static final String BTN_REMO_LTE_LCD                  ="BTN_REMO_LTE_LCD";  // 원격제어 > LCD
    public static final String BTN_REMO_LTE_ADAS                 ="BTN_REMO_LTE_ADAS";  // 원격제어 > ADAS
    public static final String BTN_REMO_LTE_CAPTURE              ="BTN_REMO_LTE_CAPTURE";  // 원격제어 > CAPTURE




    // firebase analytics event message
    public static void sendFirebaseLog(String item_name) {
        // Sends one "button" event with item_name as ITEM_NAME. Any exception is printed and
        // swallowed, so logging a click never throws into the calling UI code.
        try {
            // Until HomeActivity has an analytics instance, the event is dropped, not kept for
            // later.
            if (HomeActivity.getmFirebaseAnalytics() != null) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
                // The getter is read a second time here. If it yields null at this point, the
                // resulting exception lands in the catch below.
                HomeActivity.getmFirebaseAnalytics().logEvent(FIREBASEANALYTICS_EVENT_NAME_BUTTON, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
