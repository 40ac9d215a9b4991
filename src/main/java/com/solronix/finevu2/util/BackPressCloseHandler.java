/*
 * Implements press-back-twice-to-exit: the first press records the time and shows a warning toast,
 * and a second press within 2700 ms finishes the activity and cancels that toast.
 */
package com.solronix.finevu2.util;

import android.app.Activity;
import android.widget.Toast;

import com.solronix.finevu2.R;

public class BackPressCloseHandler {

    /***
     * 마지막으로 뒤로 가기 버튼을 누른 시간
     */
    private long backKeyPressedTime = 0;

    private Toast toast;
    private Activity activity;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    /***
     * 뒤로 가기 버튼을 연달아 누르면 종료
     */
    public void onBackPressed() {

        // The stamp starts at 0, so the first press always lands here. Example: a press at 10000
        // sets the stamp; a press at 12000 (not past 12700) finishes the activity, while one at
        // 13000 shows the warning again.
        if (System.currentTimeMillis() > backKeyPressedTime + 2700l) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }

        toast.getView();
        if (System.currentTimeMillis() <= backKeyPressedTime + 2700l) {
            activity.finish();
            toast.cancel();
        }
    }

    /***
     * 앱 종료 토스트를 보여주기
     */
    private void showGuide() {

        toast = Toast.makeText(activity, activity.getString(R.string.toast_finish_warn), Toast.LENGTH_SHORT);

        toast.show();
    }
}
