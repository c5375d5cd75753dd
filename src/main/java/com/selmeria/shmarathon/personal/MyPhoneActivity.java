/*
 * Displays the my-phone screen: onCreate only inflates myphone_layout, with no listeners, data
 * loading or state.
 */
package com.selmeria.shmarathon.personal;

import android.app.Activity;
import android.os.Bundle;

import com.selmeria.shmarathon.R;

/**
 * 我的手机页面
 */
public class MyPhoneActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myphone_layout);
    }
}
