/*
 * Shows a full-screen help image chosen by device language, with Korean, Japanese or English for
 * any other language, beneath the top bar inherited from BaseActivity. The left bar button closes
 * the screen, the right one is hidden, and a text title replaces the title image.
 */
package com.solronix.finevu2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solronix.finevu2.R;

import java.util.Locale;

/**
 * 도움말화면을 표시하여주기 위한 기능을 진행한다.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ImageView bgImage = (ImageView)findViewById(R.id.bg_help);

        // Only the language code is compared, so Korean in any region gets the Korean image.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            bgImage.setBackgroundResource(R.drawable.help_bg);
        } else if(Locale.getDefault().getLanguage().equals("ja")){
            bgImage.setBackgroundResource(R.drawable.help_bg_jp);
        } else {
            bgImage.setBackgroundResource(R.drawable.help_bg_en);
        }


        this.topBarLBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.topBarRBtn.setVisibility(View.INVISIBLE);
        this.titleImg.setVisibility(View.GONE);
        this.titleText.setVisibility(View.VISIBLE);
        this.titleText.setText(getString(R.string.setting_main_row12));
    }
}
