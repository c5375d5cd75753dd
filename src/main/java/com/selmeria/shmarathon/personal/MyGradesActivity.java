/*
 * Displays the my-grades screen: onCreate only inflates mygrades_layout, with no listeners, data
 * loading or state.
 */
package com.selmeria.shmarathon.personal;

import android.app.Activity;
import android.os.Bundle;

import com.selmeria.shmarathon.R;

/**
 * 我的成绩
 */
public class MyGradesActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mygrades_layout);
    }
}
