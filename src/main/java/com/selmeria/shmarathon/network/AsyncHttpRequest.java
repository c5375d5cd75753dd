/*
 * Sends HTTP POST requests to a server on a background thread and reports the outcome to
 * caller-supplied handlers on the thread that built the instance. Each public method first stores
 * the caller's context and handlers in instance fields and checks connectivity. It then shows a
 * progress indicator through Tools and starts a new thread that posts either a raw JSON string or
 * a URL-encoded map. The thread reduces the result to a Message whose what encodes the outcome.
 * The private handler turns that code into a forward to the success or failure handler, a toast or
 * a dialog, and always cancels the progress indicator. The handlers and context are read when the
 * reply is delivered, so a later call on the same instance redirects replies that are still
 * pending.
 */
package com.selmeria.shmarathon.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class AsyncHttpRequest {
    /** http请求的超时设置 */
    private final static int REQUEST_TIMEOUT = 30 * 1000;
    /** http请求的超时设置 */
    private final static int SO_TIMEOUT = 30 * 1000;
    /**
     * Success target: gets the response body as obj for HTTP 200, and for 400 replies whose
     * errorCode is not in the listed set. Every public method overwrites it.
     */
    private Handler AsyncHttpRequestCallBackHandler = null;
    /**
     * Failure target, which may be null. Only the six-argument AsyncGetRequest assigns it, so
     * AsyncRequest and the five-argument overload leave whatever an earlier call stored on this
     * instance, or null on a fresh one.
     */
    private Handler AsyncHttpRequestFailBackHandler = null;
    /**
     * Used for the connectivity check, resource strings, progress, toasts and dialogs. The dialog
     * paths fall back to a toast when showing a window with it throws.
     */
    private Context myContext = null;
    /**
     * Static, so it is shared by every instance. While it equals "SplashActivity", outcomes 2, 400
     * and other non-200 statuses skip all dialogs and toasts and go only to the failure handler.
     * Any reply handled while it has that value resets it to "".
     */
    public static String flag = "";

    /**
     * Created without a Looper, so it delivers on the looper of the thread that built this object;
     * build instances on the main thread so the dialogs and toasts below run there. what: 0 = HTTP
     * 200, 1 = no network, 2 = exception in a request, anything else = the HTTP status code.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A fresh Message is forwarded because msg is still in use while it is being
            // dispatched and cannot be queued again. Only obj is copied, so the forwarded message
            // has what and arg1 equal to 0.
            Message msg1 = new Message();
            msg1.obj = msg.obj;
            // default is written before the 400 and 2 labels, but Java matches explicit labels
            // regardless of order. Only codes other than 0, 1, 2 and 400 reach default.
            switch (msg.what) {
                case 0:// success
                    AsyncHttpRequestCallBackHandler.sendMessage(msg1);
                    // On success the flag only gets cleared; it does not change where the body
                    // goes.
                    if (flag.equals("SplashActivity")) {
                        flag = "";
                    }
                    break;
                case 1:// no network
                    // For no network, msg.obj is null, so the failure handler receives a message
                    // with null obj. The toast is shown even in splash mode.
                    if (AsyncHttpRequestFailBackHandler != null) {
                        AsyncHttpRequestFailBackHandler.sendMessage(msg1);
                    }
                    if (flag.equals("SplashActivity")) {
                        flag = "";
                    }
                    Tools.ShowToast(myContext,
                            myContext.getResources().getString(R.string.network_check));
                    break;
                default:
                    if (flag.equals("SplashActivity")) {
                        if (AsyncHttpRequestFailBackHandler != null) {
                            AsyncHttpRequestFailBackHandler.sendMessage(msg1);
                        }
                        flag = "";
                    } else if (msg.what >= 500) {
                        // If building or showing the dialog throws, for instance when myContext
                        // cannot host a window, the same text is shown as a toast instead.
                        try {
                            AlertDialog alert = new AlertDialog.Builder(myContext)
                                    .setTitle(
                                            myContext.getResources()
                                                    .getString(R.string.app_tip))
                                    .setMessage(
                                            myContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.network_fail))
                                    .setIcon(null)
                                    .setPositiveButton(
                                            myContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.btn_confirm),
                                            new DialogInterface.OnClickListener() {
                                                // The listener does nothing, so the positive button
                                                // only closes the dialog.
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).create();
                            alert.show();
                        } catch (Exception e) {

                            Tools.ShowToast(
                                    myContext,
                                    myContext
                                            .getResources()
                                            .getString(R.string.network_fail));
                        }

                    } else {
                        Tools.ShowToast(
                                myContext,
                                myContext.getResources().getString(
                                        R.string.network_fail));
                    }
                    break;
                case 400:
                    if (flag.equals("SplashActivity")) {
                        if (AsyncHttpRequestFailBackHandler != null) {
                            AsyncHttpRequestFailBackHandler.sendMessage(msg1);
                        }
                        flag = "";
                    } else {

                        // A 400 body that is not JSON lands in the outer catch, which reports the
                        // failure as other statuses do.
                        try {
                            // 弹错误号
                            org.json.JSONObject jb = new org.json.JSONObject(
                                    msg.obj.toString());

                            // optString returns "" when the key is missing, so a JSON 400 body
                            // without errorCode fails every comparison below and is passed to the
                            // success handler.
                            String errorCode = jb.optString("errorCode");
                            // Only when the reply's code is one of these is errorDesc shown;
                            // otherwise the 400 body goes to the success handler like a normal
                            // reply.
                            if (errorCode
                                    .equalsIgnoreCase("40010")
                                    || errorCode
                                    .equalsIgnoreCase("40011")
                                    || errorCode
                                    .equalsIgnoreCase("40012")
                                    || errorCode
                                    .equalsIgnoreCase("40013")
                                    || errorCode
                                    .equalsIgnoreCase("40014")
                                    || errorCode
                                    .equalsIgnoreCase("40015")) {
                                // getString throws if the body has no errorDesc. The catch below
                                // then toasts the raw errorCode instead of the description.
                                try {
                                    AlertDialog alert = new AlertDialog.Builder(
                                            myContext)
                                            .setTitle(
                                                    myContext
                                                            .getResources()
                                                            .getString(
                                                                    R.string.app_tip))
                                            .setMessage(jb.getString("errorDesc"))
                                            .setIcon(null)
                                            .setPositiveButton(
                                                    myContext
                                                            .getResources()
                                                            .getString(
                                                                    R.string.btn_confirm),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                        }
                                                    }).create();
                                    alert.show();
                                } catch (Exception e) {
                                    Tools.ShowToast(myContext, errorCode);
                                }
                            } else {
                                // The success handler can therefore receive error bodies with a
                                // 400 status. It sees only obj, not the status, so it must tell
                                // them apart from the body's content.
                                AsyncHttpRequestCallBackHandler
                                        .sendMessage(msg1);
                            }
                        } catch (Exception e) {
                            // Reached when the 400 body is not a JSON object. Splash mode was
                            // already handled above, so this toast only appears outside it.
                            e.printStackTrace();
                            Tools.ShowToast(myContext,
                                    myContext.getResources().getString(R.string.network_fail));
                        }
                    }
                    break;

                case 2:
                    if (flag.equals("SplashActivity")) {
                        // Exceptions carry no body, so the forwarded message has a null obj.
                        if (AsyncHttpRequestFailBackHandler != null) {
                            AsyncHttpRequestFailBackHandler.sendMessage(msg1);
                        }
                        flag = "";
                    } else {
                        try {
                            AlertDialog alert = new AlertDialog.Builder(myContext)
                                    .setTitle(
                                            myContext.getResources()
                                                    .getString(R.string.app_tip))
                                    .setMessage(
                                            myContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.network_fail))
                                    .setIcon(null)
                                    .setPositiveButton(
                                            myContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.btn_confirm),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).create();
                            alert.show();
                        } catch (Exception e) {

                            Tools.ShowToast(
                                    myContext,
                                    myContext
                                            .getResources()
                                            .getString(R.string.network_fail));
                        }
                    }
                    break;
            }
            // Runs after every outcome, including no network, where AsyncRequest and
            // AsyncGetRequest never showed a progress indicator, and AsyncGetRequest calls with an
            // empty message.
            Tools.cancelProgress();
        }
    };

    /**
     * 调用webservice的方法
     *
     */
    public void AsyncRequest(Context context, String message, final String json,
                             final String url, Handler mAsyncHttpRequestCallBackHandler) {

        // The handler and context are stored before the network check because the no-network reply
        // is read from these fields when it is delivered.
        this.AsyncHttpRequestCallBackHandler = mAsyncHttpRequestCallBackHandler;
        this.myContext = context;
        // The no-network result is queued rather than handled inline, so it reaches the caller
        // later on the handler's looper, like every other outcome. No thread is started.
        if (!Tools.isNetworkAvailable(myContext)) {

            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            return;
        }
        // An empty message shows the default loading text; unlike AsyncGetRequest, this method
        // always shows a progress indicator when the network is available.
        if (!message.equals("")) {
            Tools.showProgress(context, message);
        } else {
            Tools.showProgress(context, myContext.getResources().getString(R.string.network_load_data));
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Both the connect and the socket-read timeouts are 30 000 ms. A timeout surfaces
                // as an exception and is reported as what = 2.
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
                StringBuilder json_str = new StringBuilder();

                // A new client is built per request, so no connections or cookies are shared
                // between calls.
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

                HttpPost request = new HttpPost(url);

                request.addHeader("Content-Type", "application/json");
                request.setHeader("Accept", "*/*");

                try {
                    // The json argument is sent as-is as UTF-8 bytes with no validation. An
                    // unencodable charset name or a network failure lands in the catch below.
                    byte[] data = json.getBytes("UTF-8");
                    ByteArrayEntity se = new ByteArrayEntity(data);
                    request.setEntity(se);

                    // 取得HTTP response
                    HttpResponse response = httpclient.execute(request);

                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them. For example, a body of three lines "{", "\"a\":1", "}" becomes
                    // "{\"a\":1}".
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.getEntity()
                                    .getContent()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        json_str.append(line);
                    }

                    reader.close();

                    Message msg = new Message();
                    // 200 is mapped to 0. Other status codes pass through unchanged, and since
                    // HTTP codes are at least 100 they never collide with the internal codes 1 and
                    // 2.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        msg.what = 0;
                    } else {
                        msg.what = response.getStatusLine().getStatusCode();
                    }

                    msg.obj = json_str.toString();
                    // arg1 is set for both outcomes, but handleMessage copies only obj onward, so
                    // callers never see it.
                    msg.arg1 = 0;
                    handler.sendMessage(msg);

                    // Logged after queuing, so the log line may appear after the handler has
                    // already processed the reply.
                    Log.i("json_str", json_str.toString());
                } catch (Exception e) {
                    // arg1 = 1 marks a caught exception, reported as what = 2 like AsyncGetRequest's.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.setName("car help content");
        thread.start();
    }

    /**
     * 调用webservice的方法
     *
     * @param context
     * @param message
     * @param url
     * @param json
     * @param successHandler
     * @param failHandler
     */
    public void AsyncGetRequest(Context context, String message,
                                final String url, final HashMap<String, Object> json,
                                Handler successHandler, Handler failHandler) {
        // Both handlers are replaced on each call; passing null as failHandler makes failures
        // produce only toasts or dialogs.
        this.AsyncHttpRequestCallBackHandler = successHandler;
        this.AsyncHttpRequestFailBackHandler = failHandler;
        this.myContext = context;
        if (!Tools.isNetworkAvailable(myContext)) {
            Message msg = new Message();
            msg.what = 1;
            this.handler.sendMessage(msg);
            return;
        }
        // Worked cases: "" shows no progress indicator at all, "blank" shows the default loading
        // text, and any other string is shown as given.
        if (!message.equals("")) {
            if (!message.equals("blank")) {
                Tools.showProgress(context, message);
            } else {
                Tools.showProgress(context, myContext.getResources().getString(R.string.network_load_data));
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
                // Despite the method's name, the request below is a POST with a form-encoded body.
                HttpClient httpclient = new DefaultHttpClient(httpParams);
                StringBuilder json_str = new StringBuilder();

                String jsPostString = "";
                // Keys and values must be non-null, since this loop runs before the try. HashMap
                // order is unspecified, so the order of parameters in the body is too. Values are
                // URL-encoded in the platform charset, UTF-8 on Android: "a&b+c" becomes
                // "a%26b%2Bc".
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    jsPostString += entry.getKey().toString() + "="
                            + URLEncoder.encode(entry.getValue().toString()) + "&";
                }
                try {
                    // Drops the trailing "&". With an empty map the string is "" and substring(0,
                    // -1) throws inside the try, so the caller gets what = 2 and no request is
                    // sent.
                    jsPostString = jsPostString.substring(0,
                            jsPostString.length() - 1);
                    Log.i("POST", jsPostString);
                    HttpPost request = new HttpPost(url);
                    byte[] data = jsPostString.getBytes("UTF-8");
                    ByteArrayEntity se = new ByteArrayEntity(data);
                    request.setEntity(se);
                    // Unlike AsyncRequest, the body here is form-encoded text, not JSON, even
                    // though the parameter is named json.
                    request.addHeader("Content-Type",
                            "application/x-www-form-urlencoded");
                    request.setHeader("Accept", "*/*");
                    HttpResponse response = httpclient.execute(request);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.getEntity()
                                    .getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json_str.append(line);
                    }
                    // The status is read before the reader is closed. The body is already fully
                    // buffered in json_str, so the close position does not affect the result.
                    Message msg = new Message();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        msg.what = 0;
                    } else {
                        msg.what = response.getStatusLine().getStatusCode();
                    }
                    reader.close();

                    msg.obj = json_str.toString();
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * 调用webservice的方法
     *
     * @param context
     * @param message
     * @param url
     * @param json
     * @param successHandler
     */
    public void AsyncGetRequest(Context context, String message,
                                final String url, final HashMap<String, Object> json,
                                Handler successHandler) {
        // The failure handler is left untouched, so failures go to one stored by an earlier
        // six-argument call on this instance, if any.
        this.AsyncHttpRequestCallBackHandler = successHandler;
        this.myContext = context;
        if (!Tools.isNetworkAvailable(myContext)) {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            return;
        }
        if (!message.equals("")) {
            if (!message.equals("blank")) {
                Tools.showProgress(context, message);
            } else {
                Tools.showProgress(context, myContext.getResources().getString(R.string.network_load_data));
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
                HttpClient httpclient = new DefaultHttpClient(httpParams);
                StringBuilder json_str = new StringBuilder();

                String jsPostString = "";
                // For example, a map holding only id to 7 yields "id=7&" here, and the substring
                // below trims it to "id=7". Null keys or values throw before the try, which ends
                // the thread without sending any message.
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    jsPostString += entry.getKey().toString() + "="
                            + URLEncoder.encode(entry.getValue().toString()) + "&";
                }
                try {
                    // An empty map makes this throw, reported as what = 2, exactly as in the
                    // six-argument overload.
                    jsPostString = jsPostString.substring(0,
                            jsPostString.length() - 1);
                    Log.i("POST", jsPostString);
                    HttpPost request = new HttpPost(url);
                    byte[] data = jsPostString.getBytes("UTF-8");
                    ByteArrayEntity se = new ByteArrayEntity(data);
                    request.setEntity(se);
                    request.addHeader("Content-Type",
                            "application/x-www-form-urlencoded");
                    request.setHeader("Accept", "*/*");
                    HttpResponse response = httpclient.execute(request);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.getEntity()
                                    .getContent()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json_str.append(line);
                    }
                    Message msg = new Message();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        msg.what = 0;
                    } else {
                        msg.what = response.getStatusLine().getStatusCode();
                    }
                    reader.close();
                    msg.obj = json_str.toString();
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                    Log.i("json_str", json_str.toString());
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            }
        });
        // The thread name matches the one used by AsyncRequest, so the two kinds of request thread
        // are indistinguishable by name.
        thread.setName("car help content");
        thread.start();
    }

}
