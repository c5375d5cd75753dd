/*
 * Downloads a file from a URL on a background thread into Tools.downPath, shows progress in the
 * shared ProgressDialog by polling static byte counters every 300 ms, then opens the package
 * installer on the saved file. pBar must be assigned before downFile or setDownFlag is called,
 * since both use it directly. The download thread and the UI share downFlag: setDownFlag(false)
 * ends the read loop and skips the install step. Both handlers bind to the looper of the thread
 * that first loads this class, so that thread must have a looper.
 */
package com.selmeria.shmarathon.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ApkUpdater {

	private static Handler handler = new Handler();
	private static Handler handlerProgress = new Handler() {
		public void handleMessage(Message msg) {
			// Percent comes from the shared counters, e.g. 512000 of 1024000 bytes gives 50; the
			// doubles keep the division fractional before the int cast.
			int total = (int) (downedSize / totalSize * 100);
			pBar.setProgress(total);
			pBar.setCanceledOnTouchOutside(false);
			if (pBar.isShowing()) {
				// Reschedules itself, so polling goes on only while the dialog is showing or until
				// removeMessages(0) is called.
				handlerProgress.sendEmptyMessageDelayed(0, 300);
			}
		}
	};
	public static ProgressDialog pBar;
	/**
	 * Written by the download thread and read by handlerProgress; reset to 0 before each download
	 * starts.
	 */
	private static double downedSize = 0;
	private static double totalSize = 0;
	private static Thread downThread = null;
	/**
	 * Checked on each chunk of the read loop and again before installing; cleared through
	 * setDownFlag.
	 */
	private static boolean downFlag = true;

	/**
	 * @return the downThread
	 */
	public static Thread getDownThread() {
		return downThread;
	}

	/**
	 * @param downThread
	 *            the downThread to set
	 */
	public static void setDownThread(Thread downThread) {
		ApkUpdater.downThread = downThread;
	}

	/**
	 * @return the downFlag
	 */
	public static boolean isDownFlag() {
		return downFlag;
	}

	/**
	 * @param downFlag
	 *            the downFlag to set
	 */
	public static void setDownFlag(boolean downFlag) {
		ApkUpdater.downFlag = downFlag;
		// Clearing or setting the flag also cancels the dialog, which ends the progress polling.
		pBar.cancel();
	}

	/**
	 * Shows the dialog, arms downFlag and starts a new thread that builds its own HTTP client,
	 * streams the response to disk in 1024-byte chunks and then either installs or reports
	 * failure.
	 */
	public static void downFile(final Context context,final String downloadURL) {
		pBar.show();
		downFlag = true;
		downThread = new Thread() {
			public void run() {
			
				InputStream is = null;
				FileOutputStream fos = null;
				// The file name is the text after the last slash, e.g. ".../files/app.apk" gives
				// "app.apk"; with no slash, lastIndexOf is -1 and the whole URL is used.
				String fileName = downloadURL.substring(downloadURL
						.lastIndexOf("/") + 1);
				Log.d("PATH", Tools.downPath);
	    		Log.d("FILE", fileName);
				BasicHttpParams params = new BasicHttpParams();  
		        //设置一些基本参数  
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
		        HttpProtocolParams.setContentCharset(params, "utf8");  
		          
		        SchemeRegistry schReg = new SchemeRegistry();  
		        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
		        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); 
				
		        // The thread-safe manager serves plain http on port 80 and https on port 443.
		        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);  
		          
		        DefaultHttpClient httpclient = new DefaultHttpClient(conMgr, params);  
				HttpGet httpget = new HttpGet(downloadURL);
				try {
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					// HttpEntity reports -1 when the server sends no length.
					totalSize = entity.getContentLength();
					is = entity.getContent();
					if (is != null) {
						File file = new File(Tools.downPath);
						if (!file.exists()) {
							// mkdir creates only the last directory of the path, not missing
							// parents.
							file.mkdir();
						}
						File downFile = new File(Tools.downPath, fileName);
						fos = new FileOutputStream(downFile);
						byte[] buffer = new byte[1024];
						int ch = -1;
						downedSize = 0;
						// Polling starts only after downedSize is reset, so the bar begins at
						// zero.
						handlerProgress.sendEmptyMessage(0);
						// The read happens before the flag test, so once cancelled the chunk just
						// read is dropped rather than written.
						while (((ch = is.read(buffer)) != -1) && ApkUpdater.downFlag) {
							fos.write(buffer, 0, ch);
							downedSize = downedSize + ch;
						}
					}
					fos.flush();
					if (fos != null) {
						fos.close();
						fos = null;
					}
					handlerProgress.removeMessages(0);
					// A cancelled download leaves the partial file on disk and does not open the
					// installer.
					if(ApkUpdater.downFlag){
						setup(context, fileName);
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					failed(context);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					failed(context);
				} catch (IOException e) {
					e.printStackTrace();
					failed(context);
				} finally{
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// A new client is built per download, so its connection manager is shut down
					// here on every path.
					httpclient.getConnectionManager().shutdown();
					
				}
			}

		};

		downThread.start();
	}

	// The download ended by an error: stop the progress updates, close the progress and tell the user.
	private static void failed(final Context context) {
		// Posted to the UI handler because the dialog and toast are touched from the download
		// thread.
		handler.post(new Runnable() {
			public void run() {
				handlerProgress.removeMessages(0);
				pBar.dismiss();
				Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void setup(final Context context, final String fileName) {
		handler.post(new Runnable() {
			public void run() {
				pBar.dismiss();
				// Plain concatenation, so this names the written file only when Tools.downPath
				// ends with a separator.
				String dataStr = Tools.downPath + fileName;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(dataStr)),
						"application/vnd.android.package-archive");
				// NEW_TASK lets a non-activity context start the installer activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}
}
