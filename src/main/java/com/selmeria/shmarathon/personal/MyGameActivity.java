/*
 * Displays the my-events screen: onCreate only inflates mygame_layout, with no listeners, data
 * loading or state.
 */
package com.selmeria.shmarathon.personal;

import android.app.Activity;
import android.os.Bundle;

import com.selmeria.shmarathon.R;

/**
 * 我的赛事页面
 */
public class MyGameActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mygame_layout);
    }
}
