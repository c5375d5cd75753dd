/*
 * Base for activities: each creation reports an app start to the push agent, and subclasses can
 * show and cancel a loading dialog around their work, with at most one dialog tracked at a time.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.selmeria.shmarathon.extend.ProDialog;
import com.umeng.message.PushAgent;

/**
 *  Activity 基类：启动推送统计，提供加载对话框
 */
public abstract class  BaseActivity extends Activity{

	protected Context context = this;
	private ProDialog loadingDialog ; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.onAppStart();
	}
	
	/**
	 * 显示加载对话框
	 * @param info
	 */
	protected void showLoadingDialog(String info){
		if( TextUtils.isEmpty(info) ){
			info = "加载中，请稍候...";
		}
		// Any dialog still showing is dismissed first, because the field is overwritten on the
		// next line and an older dialog would otherwise stay on screen untracked.
		cancelLoadingDialog();
		loadingDialog = ProDialog.createDialog(this, info);
		loadingDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back while loading closes the dialog and also finishes the whole activity;
				// returning true consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK ) {  
					cancelLoadingDialog() ;
					finish();
					return true;  
				}  
				return false; 
            }  
		});
		loadingDialog.show(); 
	}
	

	/**
	 * 取消加载对话框
	 */
	protected void cancelLoadingDialog(){
		try{
			// The field is not cleared after dismissing, so the isShowing check is what makes
			// repeat calls do nothing; any exception from dismiss is ignored.
			if( loadingDialog != null && loadingDialog.isShowing() == true ){
				loadingDialog.dismiss();
			}
		}
		catch (Exception e) {
		}
	}
	
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
