/*
 * Settings screen whose rows open a token-bound data linking page, feedback, about, a share sheet,
 * the privacy terms page, and an on-demand update check. The update path runs as follows: the
 * version row shows a progress indicator and runs LoadMainTask on a one-thread executor made for
 * that click. Its background step prepares paths, then onPostExecute posts a version query. The
 * response handler hides the progress and passes the server's version to CheckUpdate. CheckUpdate
 * compares it with curVersion, read once in onCreate, and offers a download dialog that hands off
 * to ApkUpdater.
 */
package com.selmeria.shmarathon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.share.Share;
import com.selmeria.shmarathon.util.ApkUpdater;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends SwipeBackActivity{

	/**
	 * Installed version string, set in onCreate and compared part by part in CheckUpdate.
	 */
	String	curVersion;

	private SwipeBackLayout mSwipeBackLayout;
	/**
	 * Holds the most recently started update-check task; each click on the version row replaces
	 * it.
	 */
	LoadMainTask task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		
		curVersion = Tools.getVersion(this);
		
		RelativeLayout dataLinkLayout = (RelativeLayout) findViewById(R.id.dataLinkLayout);
		RelativeLayout opinionLayout = (RelativeLayout) findViewById(R.id.opinionLayout);
		RelativeLayout versionLayout = (RelativeLayout) findViewById(R.id.versionLayout);
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.aboutLayout);
		RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.shareLayout);
		RelativeLayout privacyLayout = (RelativeLayout) findViewById(R.id.privacyLayout);
				
		TextView version_tv = (TextView)findViewById(R.id.version_tv);
		
		version_tv.setText("当前版本："+curVersion);

        ImageView backImg = (ImageView) findViewById(R.id.btn_back);
        mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        backImg.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
        		scrollToFinishActivity();  
            }  
        });
		
		dataLinkLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				// An empty stored token blocks the linking page and shows a login prompt instead.
				if(Tools.getToken(SettingsActivity.this).equals(""))
				{
					Toast.makeText(
							SettingsActivity.this,
							"要实现数据关联功能请先登录",
							Toast.LENGTH_LONG).show();
					
				}else{
					Intent intent = new Intent(SettingsActivity.this,
							WebViewActivity.class);
					// The binding URL gets the token added via Tools.addTokenUrl, and Share false
					// is passed to the web view.
					intent.putExtra("Url", Tools.addTokenUrl(SettingsActivity.this,Tools.getThirdPartyBindingUrl(SettingsActivity.this)));
					intent.putExtra("Titlebar",
							getResources().getString(R.string.settings_datalink));
					intent.putExtra("Share", false);
					startActivity(intent);
				}
			}
		});
		
		opinionLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsActivity.this,OpinionActivity.class);
				startActivity(intent);
			}			
		});
	
		versionLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Tools.showProgress(SettingsActivity.this, getResources().getString(R.string.splash_check));
				// A fresh executor with one core and one max thread is made per click; calling
				// shutdown right after submitting still lets the queued task run, then its thread
				// exits, so no pool outlives the check.
				BlockingQueue<Runnable> workQueue  = new LinkedBlockingQueue<Runnable>();    
				
				ThreadPoolExecutor threadPool;  
				threadPool = new ThreadPoolExecutor(1,1, 0, TimeUnit.MILLISECONDS, workQueue);  
				
				task = new LoadMainTask(SettingsActivity.this);
				task.executeOnExecutor(threadPool);
				threadPool.shutdown();
				
			}			
		});
		
		aboutLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsActivity.this,AboutUsActivity.class);
				startActivity(intent);
			}			
		});
		
		shareLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				String url = "";
				// Uses the stored dynamic sharing URL when it is non-null and non-empty, otherwise
				// a fixed site address.
				if(null != Tools.getSharingDynamicUrl(SettingsActivity.this) && !Tools.getSharingDynamicUrl(SettingsActivity.this).equals(""))
				{
					url = Tools.getSharingDynamicUrl(SettingsActivity.this);
				}else{
					url = "http://www.city-run.example";
				}
				
				Log.d("share", url);
				
				UMImage localImage = new UMImage(SettingsActivity.this, "http://image.race-portal.example/mobile/static/images/icon.png");
			    
				Share.share(
						SettingsActivity.this,
						"城市路跑移动客户端",
						"欢迎使用城市路跑移动客户端。",
						url,
						localImage);
			}			
		});
		
		privacyLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(SettingsActivity.this,
						WebViewActivity.class);
				intent.putExtra("Titlebar", "隐私政策和使用条款 ");
				// Unlike the data link row, this URL gets no token added.
				intent.putExtra("Url",
						Constants.SERVER_URL + "?method=shm.mobile.policyandterms.list");
				startActivity(intent);
			}
		});
	}
	
	
	// Shows the update dialog when latestVersion is newer than the installed one; returns whether it was shown.
	private boolean CheckUpdate(final String latestVersion, final String downloadURL, final boolean bForce, final String forceMsg){
		// bPop only records that the strings differ; whether the server's version is actually
		// newer is decided by the numeric comparison below.
		boolean bPop = false;
		String vercodeLatest = "";
		// Null, empty and the literal text null all mean the server gave no version, so no dialog
		// is shown.
		if(null != latestVersion && !latestVersion.equals("") && !latestVersion.equals("null"))
		{
			if(curVersion.equals(latestVersion))
			{
				bPop = false;
			}else
			{
				bPop = true;
				vercodeLatest = latestVersion;
			}
			
		}else
		{
			return false;
		}
		
		if(bPop)
		{
			// Versions are compared as dot-separated numbers up to the shorter length. With
			// current 1.2.3 and latest 1.10, 1 equals 1, then 2 is below 10, so the loop breaks
			// and the dialog is shown. With latest 1.1.9, the second part of the current version
			// is higher, so the method returns false.
			String currents[] = curVersion.split("\\.");
			String lastests[] = vercodeLatest.split("\\.");
			int minLen = currents.length > lastests.length ? lastests.length: currents.length;
			int i = 0;
			for(; i < minLen; i++)
			{
				int ret = compareNum(currents[i], lastests[i]);
				if(ret == 0)
				{
					continue;
				}else if(ret == 1)
				{
					return false;	
				}else
				{
					break;	
				}
			}
			// When all shared parts are equal, a longer current version such as 1.2.3 against 1.2
			// counts as newer and nothing is shown. A longer latest one such as 1.2.1 against
			// current 1.2 falls through to the dialog.
			if(i == minLen && currents.length > lastests.length)
			{
				return false;
			}
			
			final Dialog dialog = new Dialog(this, R.style.myDialogTheme);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.yes_no_dialog,
					(ViewGroup)null);
			TextView tv_msg = (TextView) layout.findViewById(R.id.tv_msg);
			Button btn_confirm = (Button)layout.findViewById(R.id.btn_confirm);
			Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);
			dialog.setContentView(layout);
			
			// Forced updates show the server's forceMsg; otherwise a fixed resource prompt is
			// shown.
			if(bForce)
			{
				tv_msg.setText(forceMsg);
			}else
			{
				tv_msg.setText(R.string.splash_if_update);
			}
			
			Window dlgWindow = dialog.getWindow();
			WindowManager m = dlgWindow.getWindowManager();
			Display d = m.getDefaultDisplay();
			LayoutParams p = dlgWindow.getAttributes();
			// p.width is set to 80 percent of the display width, for example 864 pixels on a
			// 1080-pixel screen.
			p.width = (int)(d.getWidth()*0.8f);  
			
			btn_confirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Confirm builds a horizontal progress dialog on a 0 to 100 scale and starts
					// the download from downloadURL. The update dialog is not dismissed here; its
					// dismissal happens in the progress dialog's cancel handler.
					ProgressDialog pBar = new ProgressDialog(SettingsActivity.this);
					pBar.setProgress(0);
					pBar.setMax(100);
					pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pBar.setTitle(getResources().getString(R.string.splash_download));
					pBar.setMessage(getResources().getString(R.string.splash_wait));
					pBar.setCanceledOnTouchOutside(false);
					pBar.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface progressDialog)
						{
							// The down flag is cleared only while the thread is still alive, and
							// the thread reference is cleared either way. With a forced update,
							// cancelling the download also finishes the activity.
							if (ApkUpdater.getDownThread() != null
									&& ApkUpdater.getDownThread().isAlive())
							{
								ApkUpdater.setDownFlag(false);
							}
							ApkUpdater.setDownThread(null);
							if (bForce)
							{
								
								finish();
							}
							dialog.dismiss();
						}
					});
					// The progress dialog is stored on ApkUpdater before downFile is called.
					ApkUpdater.pBar = pBar;
					ApkUpdater.downFile(SettingsActivity.this,
							downloadURL);
				}
			});

			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// With a forced update, declining finishes the activity as well as closing the
					// dialog.
					if (bForce)
					{
						finish();
					}
					dialog.dismiss();
				}
			});
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (bForce)
					{
						finish();
					}
					dialog.dismiss();
				}
			});
			
			// Touches outside cannot dismiss it, so only the buttons or a cancel, handled by the
			// listener above, close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();	
			return true;
		}    	
    	
    	return false;
    }
	
	/**
	 * Numeric comparison returning 1, 0 or -1, so 10 beats 9 where a string comparison would not.
	 * A part that is not an integer, such as 2b, makes the pair count as equal, and the comparison
	 * moves on to the next part.
	 */
	private int compareNum(String a, String b){
	        int consult;
	        try{
	            int i1 = Integer.parseInt(a);
	            int i2 = Integer.parseInt(b);
	            if(i1>i2){
	                consult=1;
	            }else if(i1==i2){
	                consult=0;
	            }else{
	                consult=-1;
	            } 
	        }catch(NumberFormatException e){
	            e.printStackTrace();
	            consult=0;
	        }
	        return consult;
	    } 

	@Override
	public void onBackPressed() {
		// Back closes through the swipe-back layout's scroll-out instead of the default back
		// handling.
		scrollToFinishActivity();
	}

	/**
	 * AsyncTask whose background step only prepares paths. The network request starts from
	 * onPostExecute on the main thread, and the HTTP client's callbacks report the result.
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, View>
	{
			
		/**
		 * The context argument is not kept; the task uses the enclosing activity.
		 */
		public LoadMainTask(Context context)
		{
		}
		
		@Override
		protected View doInBackground(Object... params)
		{
			try
			{
				// Failures here are printed and ignored, so the version query still runs.
				Tools.initPath(SettingsActivity.this);
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
			
		}
	
		@Override
		protected void onPostExecute(View result)
		{
			try
			{
				// The query string carries the OS version, app version, UI language and channel.
				// The body is empty, and the Authorization header comes from Tools.CreateSign with
				// an empty input.
				String uriString = Constants.SERVER_URL + "?method=shm.common.appLatestVersion&os_type=android&os_version="
						+ Tools.getOSVersion() + "&app_version=" + Tools.getVersion(SettingsActivity.this)
						+ "&app_language=" + getResources().getConfiguration().locale.getLanguage()
						+ "&channel=android";
				
				Log.d("send", uriString);
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Authorization", Tools.CreateSign(""));
	    		new ByteArrayEntity("".getBytes("UTF-8"));
	    	    client.post(SettingsActivity.this, uriString, null, "text/plain",
				new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The progress shown by the version row's click is hidden first on every
						// outcome, including failure and the encoding catch below.
						Tools.cancelProgress();
						
						try {
							String strCon = new String(responseBody, "UTF-8");
							Log.d("response", strCon);
							JSONObject res = new JSONObject(strCon);
							// If successful is false, the server's msg is shown. Malformed JSON or
							// a missing data key lands in the JSONException catch with a failure
							// toast.
							boolean bError = res.getBoolean("successful");
							if(!bError){
								Toast.makeText(SettingsActivity.this, "ERROR:"+res.optString("msg"), Toast.LENGTH_LONG).show();
							}else{
								JSONObject data = res.getJSONObject("data");
								String version = data.getString("version");
								// An empty version gets its own toast. A non-empty one goes to
								// CheckUpdate, which also needs link, isForce and forceMsg
								// present; a false return means no newer version, and the app is
								// reported as current.
								if(version.length() > 0){
									if(!CheckUpdate(data.getString("version"), data.getString("link"), data.getBoolean("isForce"), data.getString("forceMsg"))){
										Toast.makeText(SettingsActivity.this, "当前已为最新版本", Toast.LENGTH_LONG).show();
									}
								}else{
									Toast.makeText(SettingsActivity.this, "返回的版本号为空", Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SettingsActivity.this, "检查更新失败", Toast.LENGTH_LONG).show();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
					}
	    	    	
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Network or HTTP errors only hide the progress and show a failure toast;
						// there is no retry.
						Tools.cancelProgress();
						Toast.makeText(SettingsActivity.this, "检查更新失败", Toast.LENGTH_LONG).show();
					}
	    	    	
	    	    });
			} catch (UnsupportedEncodingException e) {
				Tools.cancelProgress();
				e.printStackTrace();
			}
		}
	}
}
