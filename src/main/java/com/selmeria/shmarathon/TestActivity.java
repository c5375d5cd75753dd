/*
 * Empty activity with no layout or behaviour of its own.
 */
package com.selmeria.shmarathon;

import android.app.Activity;

public class TestActivity extends Activity{	
}
