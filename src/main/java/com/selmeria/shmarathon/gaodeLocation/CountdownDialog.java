/*
 * Shows a full-screen countdown dialog that replays an exit animation on each number, then closes
 * itself and sends a broadcast. onCreate loads the layout and animations and posts the first
 * delayed message; the handler then reschedules itself every second, decrementing count until the
 * final tick cancels the dialog.
 */
package com.selmeria.shmarathon.gaodeLocation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

public class CountdownDialog extends Dialog {

	private TextView textView;
	/**
	 * Each tick decrements count before displaying it, so starting from 3 the handler shows "2",
	 * "1", then "GO!".
	 */
	private int count = 3;
	private Animation animation, animation2;
	Context context;
	int layoutRes;
	
	public CountdownDialog(Context context, int theme,int layoutRes) {
        super(context, theme);
        this.context=context;
        this.layoutRes=layoutRes;
    }
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
		this.setContentView(layoutRes);
		
		textView=(TextView)findViewById(R.id.text);
		
		animation = AnimationUtils.loadAnimation(context, R.anim.count_down_exit);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.animation_text);
		
		
		textView.startAnimation(animation);
		// Starts the self-rescheduling chain; only the zero branch stops posting further messages.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	

	// Ticks once per second; when the count reaches zero the dialog closes and a broadcast is sent.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reached on the tick after "GO!", about four seconds after onCreate.
			if(count==0){
				textView.setText("");
				cancel();
				Intent intent =new Intent();
				intent.setAction("com.selmeria.shmarathon.countdown");
				context.sendBroadcast(intent);
			}else{
				if(count==1){
					// Drops count from 1 to 0 so the following tick takes the closing branch.
					getCount();
					textView.setText("GO!");
				}else{
					textView.setText(""+getCount());
				}
				handler.sendEmptyMessageDelayed(1, 1000);
				big();
			}
		}
	};
	
	public void big() {
		// Rewinds the animation so it replays from the start for each new number.
		animation.reset();
		textView.startAnimation(animation);
	}
	private int getCount() {
	count--;
	return count;
	}


}
