/*
 * Runs a registration screen that signs a user up with a mobile number, a password and a
 * four-character picture code. A code image is fetched as soon as the view is built; the server
 * returns a Base64 image and an imageToken, and the token is kept in a field. The "change picture"
 * link and the submit request both reuse that token. Submit stays unclickable until the agreement
 * checkbox is ticked, and the form is checked locally before any POST. After a successful
 * registration the success screen opens for a result, and its OK result closes the host activity.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.RegisterSuccessActivity;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.util.SecurityUtils;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PicVertifiRegFragment extends Fragment {
    private EditText picverifiReg_ed, picverifi_gencode;
    private TextView picverifipassword_ed;
    private Button bt_picverifisubmit;
    private ImageView clear_picverifipassword, clear_picverifi, img_piccode, iv_check; //密码清除图标，手机号清除图标，验证码图片，checkbox图标
    /**
     * Tracks whether the agreement checkbox is ticked; false at start, matching the unclickable
     * submit button set at the end of onCreateView.
     */
    private boolean mIndex = false;
    protected String picverifiReg, password, gencodeString;
    private TextView changepic_text, tx_xy;
    /**
     * imageToken is the empty string until a code-image fetch succeeds; the refresh and submit
     * paths both read that empty value as "no token yet".
     */
    private String registrationCodeImage, imageToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root params are not resolved against the
        // container.
        View view = View.inflate(getActivity(), R.layout.picverifireg_fragment, null);
        picverifiReg_ed = (EditText) view.findViewById(R.id.picverifiReg_ed);
        bt_picverifisubmit = (Button) view.findViewById(R.id.bt_picverifisubmit);
        picverifi_gencode = (EditText) view.findViewById(R.id.picverifi_gencode);
        picverifipassword_ed = (TextView) view.findViewById(R.id.picverifipassword_ed);
        clear_picverifi = (ImageView) view.findViewById(R.id.clear_picverifi);
        clear_picverifipassword = (ImageView) view.findViewById(R.id.clear_picverifipassword);
        // Both the phone and the picture-code fields take digits only, which the length checks in
        // the submit handler rely on.
        picverifiReg_ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        picverifi_gencode.setInputType(InputType.TYPE_CLASS_NUMBER);
        changepic_text = (TextView) view.findViewById(R.id.changepic_text);
        //给textview添加下划线
        changepic_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        changepic_text.getPaint().setAntiAlias(true);
        //验证码图片
        img_piccode = (ImageView) view.findViewById(R.id.img_piccode);
        //checkbox 图标
        iv_check = (ImageView) view.findViewById(R.id.iv_check);
        //查看注册协议
        tx_xy = (TextView) view.findViewById(R.id.tx_xy);
        // Cleared before the first fetch so that a failed first fetch leaves a known empty token
        // behind.
        imageToken = "";
        AsyncGetPicCode();
        tx_xy.setOnClickListener(new View.OnClickListener() {//查看注册协议
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The agreement page is a bundled asset; share is turned off for it.
                intent.putExtra("Url", "file:///android_asset/html/registration.html");
                intent.putExtra("Titlebar", getResources().getString(R.string.title_xy));
                intent.putExtra("Share", false);
                startActivity(intent);
            }
        });
        clear_picverifi.setVisibility(View.INVISIBLE);
        clear_picverifipassword.setVisibility(View.INVISIBLE);
        // Each tap flips mIndex and keeps the submit button's clickability and background in step
        // with the checkbox image.
        iv_check.setOnClickListener(new View.OnClickListener() {//实现checkbox显示图标
            @Override
            public void onClick(View v) {
                if (mIndex == false) {
                    bt_picverifisubmit.setClickable(true);
                    bt_picverifisubmit.setBackgroundResource(R.drawable.shape);
                    iv_check.setBackgroundResource(R.drawable.checkboxtrue);
                    mIndex = true;
                } else {
                    bt_picverifisubmit.setClickable(false);
                    bt_picverifisubmit.setBackgroundResource(R.drawable.shape3);
                    iv_check.setBackgroundResource(R.drawable.checkboxfalse);
                    mIndex = false;
                }
            }
        });
        //手机号码的清楚icon显示
        picverifiReg_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself, not the callback's text; the isShown check skips calls
                // to setVisibility when the icon is already showing.
                if (picverifiReg_ed.getText().toString().equals("")) {
                    clear_picverifi.setVisibility(View.INVISIBLE);
                } else if (!clear_picverifi.isShown()) {
                    clear_picverifi.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //密码的编辑显示图标
        picverifipassword_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (picverifipassword_ed.getText().toString().equals("")) {
                    clear_picverifipassword.setVisibility(View.INVISIBLE);
                } else if (!clear_picverifipassword.isShown()) {
                    clear_picverifipassword.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //编辑手机号码，是否清除内容
        clear_picverifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which hides the icon; the explicit
                // hide after it repeats that.
                picverifiReg_ed.setText("");
                clear_picverifi.setVisibility(View.INVISIBLE);
            }
        });
        //密码的清除
        clear_picverifipassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picverifipassword_ed.setText("");
                clear_picverifipassword.setVisibility(View.INVISIBLE);
            }
        });
        //刷新验证码
        changepic_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current token, so a refresh before any successful fetch falls back to
                // a first fetch.
                AsyncGetPicCodeAngin(imageToken);
            }
        });

        //注册提交
        bt_picverifisubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the three inputs into the fields, then checks them in a fixed order and
                // shows only the first failure as a toast.
                gencodeString = picverifi_gencode.getText().toString();
                picverifiReg = picverifiReg_ed.getText().toString();
                password = picverifipassword_ed.getText().toString();
                if ("".equals(picverifiReg) || picverifiReg == null) {
                    Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Only a minimum length is checked, so twelve digits pass and ten are
                    // rejected.
                    if (picverifiReg.length() < 11) {
                        Toast.makeText(getActivity(), "请填写正确的手机号", Toast.LENGTH_SHORT).show();
                    } else {
                        if ("".equals(gencodeString) || gencodeString == null) {
                            Toast.makeText(getActivity(), "验证码不得为空", Toast.LENGTH_SHORT).show();
                        } else {
                            // The code must be exactly 4 characters; "123" and "12345" are both
                            // rejected.
                            if (gencodeString.length() != 4) {
                                Toast.makeText(getActivity(), "请输入正确验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                if ("".equals(password) || password == null) {
                                    Toast.makeText(getActivity(), "新密码不能为空", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Length must be 8 to 16 inclusive; for example "abc12345" (8)
                                    // reaches the SecurityUtils checks, and "abc1234" (7) does
                                    // not.
                                    if (password.length() < 8) {
                                        Toast.makeText(getActivity(), "密码长度不得少于8", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (password.length() > 16) {
                                            Toast.makeText(getActivity(), "密码长度不得多于16", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Both SecurityUtils rules must hold before the
                                            // request is sent; what they accept is defined in that
                                            // class.
                                            if (SecurityUtils.checkPassword(password) && !SecurityUtils.isKeyBoardContinuousChar(password)) {
                                                AsyncSubmit(imageToken);
                                            } else {
                                                Toast.makeText(getActivity(), "密码必须包含数字、字母、特殊符号中的两种字符,不连续3个字符及以上", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        });
        // Must come after setOnClickListener above, because setting a click listener makes a view
        // clickable again; this keeps submit disabled until the checkbox is ticked.
        bt_picverifisubmit.setClickable(false);
        return view;
    }

    /**
     * Fetches the first code image and stores both the image and the imageToken from the response.
     */
    private void AsyncGetPicCode() {       //第一次获取验证码图片
        String url = Constants.SERVER_URL + "?method=shm.member.registration.generateCodeImage&os_type=android&os_version=" + Build.VERSION.RELEASE
                + "&app_version=" + Tools.getVersion(getActivity()) + "&app_language=zh&channel=android";
        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The signed string is the whole query after '?', for example
        // "method=...&os_type=android&...&channel=android"; the server is expected to check it
        // against the Authorization header.
        String str2 = url.substring(url.indexOf("?") + 1);  //参与签名的参数串
        String sign = Tools.CreateSign(str2); //签名
        asyncHttpClient.addHeader("Authorization", sign); //使用asyncHttpClient.addheader 把sign放在请求头Authorization里面
        asyncHttpClient.get(getActivity(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int x, Header[] headers, byte[] bytes) {
                // The response can arrive after the fragment is detached, when getActivity()
                // returns null, so the handler stops before touching views or making toasts.
                if (!isAdded()) {
                    return;
                }
                try {
                    String response = new String(bytes, "UTF-8");
                    Log.d("response", response);
                    final JSONObject object = new JSONObject(response);
                    Boolean successful = object.getBoolean("successful");
                    if (successful == true) {
                        String msg = object.getString("msg");
                        JSONObject data = object.optJSONObject("data");
                        // Only this first fetch writes imageToken; both the later refresh and
                        // submit send this value.
                        imageToken = data.getString("imageToken");
                        registrationCodeImage = data.getString("registrationCodeImage");
                        Bitmap bitmap = stringtoBitmap(registrationCodeImage);
                        img_piccode.setImageBitmap(bitmap);
                    } else {
                        String errorDesc = object.getString("errorDesc");
                        Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void AsyncGetPicCodeAngin(String imageToken) {     //刷新验证码图片
        // With no token yet, a regenerate request cannot be made, so the first-fetch request is
        // repeated instead.
        if (imageToken.equals("")) {   //第一次获取失败，还没有imageToken时重新获取
            AsyncGetPicCode();
            return;
        }
        String url = Constants.SERVER_URL + "?method=shm.member.registration.regenerateCodeImage&os_type=android&os_version=" + Build.VERSION.RELEASE
                + "&app_version=" + Tools.getVersion(getActivity()) + "&app_language=zh&channel=android";
        System.out.println(url);
        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The old token is sent as a query parameter so the server can issue a new image for the
        // same token.
        params.put("imageToken", imageToken);
        String str2 = url.substring(url.indexOf("?") + 1);   //参与签名的参数串，包含请求参数
        // Because the parameters go into the query string, their string form is appended to the
        // signed text, for example "...&channel=android&imageToken=abc".
        str2 = str2 + "&" + params.toString();
        String sign = Tools.CreateSign(str2); //签名
        asyncHttpClient.addHeader("Authorization", sign); //使用asyncHttpClient.addheader 把sign放在请求头Authorization里面
        asyncHttpClient.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int x, Header[] headers, byte[] bytes) {
                if (!isAdded()) {
                    return;
                }
                try {
                    String response = new String(bytes, "UTF-8");
                    Log.d("response", response);
                    final JSONObject object = new JSONObject(response);
                    Boolean successful = object.getBoolean("successful");
                    if (successful == true) {
                        String msg = object.getString("msg");
                        JSONObject data = object.optJSONObject("data");
                        // Only the image is replaced here; imageToken is not read from the
                        // response, so the field keeps the token from the first fetch.
                        registrationCodeImage = data.getString("registrationCodeImage");
                        Bitmap bitmap = stringtoBitmap(registrationCodeImage);
                        img_piccode.setImageBitmap(bitmap);
                    } else {
                        String errorDesc = object.getString("errorDesc");
                        Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void AsyncSubmit(String imageToken) {   //提交注册
        // Refuses to submit without a token, which happens when no code-image fetch has yet
        // succeeded.
        if (imageToken.equals("")) {
            Toast.makeText(getActivity(), "imageToken为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog is closed in both onSuccess and onFailure, before the isAdded check,
        // so it is dismissed even if the fragment has been detached.
        Tools.showProgress(getActivity(), "正在注册，请稍候...");
        String url = Constants.SERVER_URL + "?method=shm.member.registration.submitByImageCode&os_type=android&os_version=" + Build.VERSION.RELEASE
                + "&app_version=" + Tools.getVersion(getActivity()) + "&app_language=zh&channel=android";
        System.out.println(url);
        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("registrationCode", picverifi_gencode.getText().toString());
        params.put("mobile", picverifiReg_ed.getText().toString());
        // The password is never sent as typed; a fixed suffix is appended and the result goes
        // through Tools.md5.
        params.put("password", Tools.md5(picverifipassword_ed.getText().toString() + "!@#$"));
        params.put("imageToken", imageToken);
        String str2 = url.substring(url.indexOf("?") + 1);   //参与签名的参数串，包含请求参数
        str2 = str2 + "&" + params.toString();
        String sign = Tools.CreateSign(str2); //签名
        asyncHttpClient.addHeader("Authorization", sign); //使用asyncHttpClient.addheader 把sign放在请求头Authorization里面
        // A POST carries the parameters in the body, but they are still appended to the signed
        // string, just as in the GET refresh.
        asyncHttpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int x, Header[] headers, byte[] bytes) {
                Tools.cancelProgress();
                if (!isAdded()) {
                    return;
                }
                try {
                    String response = new String(bytes, "UTF-8");
                    final JSONObject object = new JSONObject(response);
                    Boolean successful = object.getBoolean("successful");
                    if (successful == true) {
                        String msg = object.getString("msg");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        // The token from the response is saved through Tools.setToken so that
                        // later requests can use the new account's session.
                        final String token = object.getString("token");
                        Tools.setToken(getActivity().getApplicationContext(), token); //保存进本地
                        Intent intent = new Intent(getActivity(), RegisterSuccessActivity.class);
                        intent.putExtra("dataValue", picverifiReg_ed.getText().toString());
                        intent.putExtra("dataType", "mobile");
                        // Request code 1 is what onActivityResult matches to close this screen
                        // after the success activity returns.
                        startActivityForResult(intent, 1);
                    } else {
                        String errorDesc = object.getString("errorDesc");
                        Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Tools.cancelProgress();
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //返回bitmap
    public Bitmap stringtoBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Base64.DEFAULT accepts line breaks in the string; a malformed string throws, which
            // the catch turns into a null return.
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the string or the decoded bytes are not a valid image, and
        // setImageBitmap(null) then clears the image view.
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, started after a successful registration, is handled; any other code
        // is ignored.
        switch (requestCode) {
            case 1://注册成功后，返回上一个界面
                if (getActivity().RESULT_OK == resultCode) {
                    // Passes the OK result and its data back to whatever started the host
                    // activity, then closes it, so registration ends in one step.
                    getActivity().setResult(getActivity().RESULT_OK, data);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }
}
