/*
 * Shows and edits the signed-in member's profile, from identity fields to running history and
 * brand choices, and sends the edited profile to the server when the screen is left. A User from
 * the intent is either saved to a local file or replaced by that file, depending on whether the
 * last upload failed. Showinfo then fills every row from it. Row taps open an in-place dialog or
 * start an editor activity, whose result returns through onActivityResult by request code and is
 * written into both the row and the shared user. Avatar changes run pick, crop, encode, then
 * Asyncphoto.
 */
package com.selmeria.shmarathon.personal;

import com.selmeria.shmarathon.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.BindingActivity;
import com.selmeria.shmarathon.ChangeEmailActivity;
import com.selmeria.shmarathon.ChangePhoneActivity;
import com.selmeria.shmarathon.ChangePwdActivity;
import com.selmeria.shmarathon.CityActivity;
import com.selmeria.shmarathon.EmergencyContactActivity;
import com.selmeria.shmarathon.LoginActivity;
import com.selmeria.shmarathon.NationalityListActivity;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;
import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// "我"中的 个人信息界面
public class MyInforActivity extends SwipeBackActivity implements OnClickListener {
  /**
   * Swipe-back container from the base class; onCreate gives it a transparent scrim and lets only
   * the left edge start the swipe.
   */
  private SwipeBackLayout mSwipeBackLayout;
  private ImageView pe_back;//界面返回按钮
  private RelativeLayout changepwd_layout, emergency_contact, login_layout, head_layout, nichen_layout, sex_layout,
      phone_layout, email_layout, zjhm_layout, gj_layout, diqubh_layout, diquqc_layout, juzhu_layout, birth_layout,
      name_layout, namePin_layout, pcc_layout, rsb_layout, rcb_layout, rwb_layout, ldb_layout,
      education_layout, profession_layout, JobType_layout, annualincome_layout, blood_layout,
      yrn_layout, wrn_layout, wmd_layout, wmp_layout,
      hmd_layout, nike_layout,
      hmp_layout, stb_layout, mrd_layout, runningApp_layout;
  /**
   * Divider that BindingStatus shows and hides together with the third-party link row, so the list
   * never keeps a stray separator.
   */
  private View nike_view;
  /**
   * iv_head shows a remote or freshly cropped avatar and iv_head2 a gender placeholder; the code
   * always makes one GONE when it shows the other. The remaining icons sit on rows that can be set
   * only once, and init hides each one as soon as its user field holds a value.
   */
  private ImageView iv_head, iv_head2, iv_name, iv_zjhm, iv_sex, iv_birth, iv_gj;
  /**
   * Loads the remote avatar into iv_head; its default and failure images are switched to the girl
   * or boy drawable before each display, according to gender.
   */
  private BitmapUtils bitmapUtils;
  private TextView tv_nichen, tv_sex, tv_phone, tv_email, tv_zjlx, tv_zjhm, tv_gj, tv_diqubh, tv_diquqc, tv_juzhu, tv_pcc, tv_stb,
      tv_birth, tv_name, tv_namePin, tv_yrn, tv_wrn, tv_wmd, tv_wmp, tv_blood,
      tv_wrn_sequence, tv_hmd, tv_hmp, tv_rsb, tv_rcb, tv_rwb, tv_ldb, tv_mrd, tv_mrd_km, tv_contact_status,
      tv_education, tv_profession, tv_JobType, tv_annualincome, tv_runningApp;

  /**
   * Document type labels read at index idCardType - 1, so type 1 shows element 0; Showinfo and
   * request code 2 both depend on that offset.
   */
  private final String[] zj = {"身份证", "军官证", "护照", "台胞证", "回乡证"};

  /**
   * File URI the camera writes into, set in ShowPickDialog and passed to the crop step when
   * request 11 returns.
   */
  private Uri imageUri;
  private Bitmap bitmap = null;
  /**
   * Crop output location, used only on the device brands for which startPhotoZoom asks for a file
   * instead of returned data; setPicToView reads it back from the same field.
   */
  private Uri uritempFile;
  private String photoname = "photo";
  private String filepath = Environment.getExternalStorageDirectory() + "/photoname.png";
  /**
   * Base64 text of the cropped avatar; setPicToView fills it just before Asyncphoto sends it as
   * the avatorBase64 parameter.
   */
  private String bitmapBase64 = "";

  /**
   * These copies are taken from user once, in onCreate, and onClick tests them for the
   * first-time-only rows; later edits change user but not these copies, so the rows keep their
   * gate state until the screen is recreated.
   */
  private String user_NamePin;
  private String user_Name;
  private String user_Birth;
  private int user_Gender;
  /**
   * Labels and server codes for the physical condition choices, filled in parallel by
   * getphysicalCondition; index i of the label array names the code at index i of the value array.
   */
  private String[] physicalConditions;
  private int[] physicalConditionsValue;
  /**
   * Labels and codes for years of running, filled in parallel by getyearsRunning and searched by
   * value in Showinfo.
   */
  private String[] yearsRunnings;
  private int[] yearsRunningsValue;
  /**
   * Gender labels; a pick at index 0 is stored as gender 1 and index 1 as gender 2, and Showinfo
   * reads them back with gender - 1.
   */
  private String[] sexs = {"男", "女"};

  private int user_idCardType;
  private String user_IdCard;
  private String user_Nationality;
  private User user;
  /**
   * Value of the location extra; when it is RegisterSuccessActivity and no map was passed, the
   * back arrow returns a register flag instead of the edited user.
   */
  private String mIndex;
  /**
   * Year, month and day of the first full marathon date, keyed by the year, month and day
   * characters, with month 1-based. getdate code 1 and showPickerDialog code 1 fill it; Showinfo
   * formats from it.
   */
  private Map<String, Integer> datemap = new WeakHashMap<String, Integer>();
  /**
   * Same parts for the first half marathon date, filled by getdate code 2 and showPickerDialog
   * code 2.
   */
  private Map<String, Integer> bandatemap = new WeakHashMap<String, Integer>();
  /**
   * Same parts for the birth date, filled by getdate code 3 and showPickerDialog code 3; Showinfo
   * leaves the birth row unchanged while it lacks a year.
   */
  private Map<String, Integer> birthmap = new WeakHashMap<String, Integer>();
  // 当前日期
  private int mYear;
  /**
   * Month as Calendar gives it, so January is 0; showPickerDialog adds 1 before storing it in a
   * date map, and datePickerDialog subtracts 1 again.
   */
  private int mMonth;
  private int mDay;
  /**
   * Map taken from the map extra; when present, the back arrow hands it back alongside the user so
   * the caller can restore its own state.
   */
  private SerializableMap serializableMap;
  /**
   * Label arrays for the list dialogs, each paired with the int array of the same stem plus Value;
   * init fills both halves from cached JSON.
   */
  private String[] professions, industrys, educations, bloods, yearlySalarie;
  private int professionsValue[], industrysValue[], educationsValue[], bloodsValue[], yearlySalarieValue[];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.myinfor_layout);
    // Setting a VM policy built from a fresh builder replaces the platform default, which drops
    // its file URI exposure check so the file: URIs built in ShowPickDialog and startPhotoZoom can
    // be passed to camera and crop apps.
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    builder.detectFileUriExposure();
    // Getters are called on this object a few lines below without a null test, so the caller must
    // supply userinfo unless the saved copy replaces it.
    user = (User)getIntent().getSerializableExtra("userinfo");
    mIndex = (String) getIntent().getSerializableExtra("location");
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      if (bundle.get("map") != null) {
        serializableMap = (SerializableMap) bundle.get("map");
      }
    }

    // The preference reads false only after an Asyncupdate failure, and that failure also saved
    // user to disk, so the file holds edits the server lacks and wins over the passed user. In
    // every other case the passed user is saved as the new local copy.
    if (Util.getSharedPreferences(MyInforActivity.this, "updateMyInfo").equalsIgnoreCase("false")) {
      user = getUserInfo();
    } else {
      saveUserInfo(user);
    }

    // Snapshots for the first-time-only checks in onClick; they must be taken after the saved-copy
    // swap so they reflect the user actually shown.
    user_Name = user.getName();
    user_Birth = user.getBirth();
    user_idCardType = user.getIdCardType();
    user_IdCard = user.getIdCard();
    user_Nationality = user.getNationality();
    user_Gender = user.getGender();
    user_NamePin = user.getNamePin();
    // init must come before Showinfo: it binds every view and loads the choice arrays that
    // Showinfo searches.
    init();
    mSwipeBackLayout = getSwipeBackLayout();
    mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
    mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    bitmapUtils = new BitmapUtils(this);
    bitmapUtils.configDefaultLoadingImage(R.drawable.boy);
    bitmapUtils.configDefaultLoadFailedImage(R.drawable.boy);
    pe_back.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // The upload is asynchronous; the result below is set and the screen finished without
        // waiting for its reply.
        Asyncupdate();

        // With no map, entry from the register-success screen returns register=home and sets
        // Tools.mIndex to 1, while any other entry returns the edited user under newUser; with a
        // map, both the map and the user go back.
        if (serializableMap == null) {
          if ("RegisterSuccessActivity".equals(mIndex)) {
            Tools.mIndex = 1;
            Intent intent = new Intent();
            intent.putExtra("register", "home");
            setResult(RESULT_OK, intent);
          }else{
            Intent intent = new Intent();
            intent.putExtra("newUser", user);
            setResult(RESULT_OK, intent);
          }
        } else {
          Intent intent = new Intent();
          intent.putExtra("map", serializableMap);
          intent.putExtra("newUser", user);
          setResult(RESULT_OK, intent);
        }
        scrollToFinishActivity();
      }
    });
    if (user != null) {
      Showinfo();
    }

		/* 退出登录 */
    login_layout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        new AlertDialog.Builder(MyInforActivity.this)
            .setTitle(R.string.app_tip)
            .setMessage(R.string.dialog_msg)
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Logging out clears the token and login status, then finishes with result code 2
                // so the caller can tell a logout from a normal return.
                Tools.removeToken(getApplicationContext());
                setResult(2);
                Tools.removeLoginStatus(MyInforActivity.this);
                scrollToFinishActivity();
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
      }
    });

		/* 修改密码 */
    changepwd_layout.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(MyInforActivity.this,
            ChangePwdActivity.class);
        startActivity(intent);
      }
    });
		/* 紧急联系人 */
    emergency_contact.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MyInforActivity.this, EmergencyContactActivity.class);
        startActivity(intent);
      }
    });
    // Checks the third-party binding on every open; without a token it shows a prompt and starts
    // LoginActivity under request 26.
    BindingStatus();
  }

  /**
   * Serializes the whole User to files/shmarathon/data.ser under app storage, creating the folder
   * first. Errors are only printed, so a failed write leaves any earlier file in place.
   */
  private void saveUserInfo(User user) {
    try {
      new File(getFilesDir(), "shmarathon").mkdirs();
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getFilesDir().getPath() + "/shmarathon/data.ser"));
      oos.writeObject(user);
      oos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads back the copy written by saveUserInfo. A missing file, a bad stream or a rejected class
   * prints the error and returns the current this.user instead.
   */
  private User getUserInfo() {
    User user = this.user;// 读不到存档时沿用传入的用户
    try {
      FileInputStream fis = new FileInputStream(getFilesDir().getPath() + "/shmarathon/data.ser");
      // Each class in the stream must pass isUserDataClass before it is loaded, and every dynamic
      // proxy is refused. The resulting InvalidClassException is an IOException, so it lands in
      // the catch below and keeps the fallback user.
      ObjectInputStream ois = new ObjectInputStream(fis) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!isUserDataClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "unexpected class in user data");
          }
          return super.resolveClass(desc);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          throw new InvalidClassException("proxy", "unexpected class in user data");
        }
      };
      user = (User) ois.readObject();
      ois.close();
    } catch (IOException e) {
      System.out.println(e);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return user;
  }

  /**
   * Standard classes the saved User graph may contain besides the model package itself; names are
   * compared exactly, after isUserDataClass strips array and descriptor wrapping.
   */
  private static final List<String> USER_DATA_CLASSES = Arrays.asList(
      "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
      "java.lang.Boolean", "java.lang.Double", "java.lang.Float", "java.lang.Short",
      "java.lang.Byte", "java.lang.Character", "java.lang.Enum",
      "java.util.ArrayList", "java.util.HashMap", "java.util.Date");

  /**
   * Array classes arrive as descriptors. Example: "[[Ljava.lang.String;" loses both brackets to
   * give "Ljava.lang.String;", is unwrapped to "java.lang.String" and passes the list check, while
   * "[I" reduces to "I", a one-letter primitive code, and passes at once.
   */
  private static boolean isUserDataClass(String name) {
    String n = name;
    while (n.startsWith("[")) {
      n = n.substring(1);
    }
    if (n.length() == 1) {
      return true;
    }
    if (n.startsWith("L") && n.endsWith(";")) {
      n = n.substring(1, n.length() - 1);
    }
    // Any class in the same package as User is accepted, not only User itself.
    return n.startsWith(User.class.getPackage().getName() + ".") || USER_DATA_CLASSES.contains(n);
  }

  /**
   * Handles taps on the rows registered in init. A row either opens a list dialog that writes the
   * label to the row and the matching code to user, or starts an editor whose request code picks
   * the branch in onActivityResult.
   */
  @Override
  public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {

      case R.id.head_layout:
        ShowPickDialog();
        break;

      case R.id.nichen_layout:
        intentChange(tv_nichen.getText().toString(), "昵称", "昵称", 1);
        break;

      case R.id.sex_layout:

        // Gender can be set only while the snapshot is -1; which + 1 is stored, so the first label
        // becomes 1 and the second 2.
        if (-1 == user_Gender) {
          Toast.makeText(this, "性别选项仅能修改一次，请谨慎提交", Toast.LENGTH_LONG)
              .show();
          new AlertDialog.Builder(this).setTitle("选择性别").setItems(sexs,
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  tv_sex.setText(sexs[which]);
                  user.setGender(which + 1);
                }

              }).show();

        }
        break;

      case R.id.phone_layout:
        // Verification mode 2 routes to ChangePhoneActivity with type 2 to change an existing
        // number or 1 to add one; any other mode uses BindingActivity with code 1 or 3. Both
        // return the number under request 24.
        if (Tools.getVerificationModeForBindingMobile(getApplicationContext()).equals("2")) {
          intent = new Intent(this, ChangePhoneActivity.class);
          if (!user.getMobile().equals("")) {
            intent.putExtra("type", 2);
          } else {
            intent.putExtra("type", 1);
          }
        } else {
          intent = new Intent(this, BindingActivity.class);
          if (!user.getMobile().equals("")) {
            intent.putExtra("code", 1);
          } else {
            intent.putExtra("code", 3);
          }
        }
        startActivityForResult(intent, 24);

        break;
      case R.id.email_layout:
        // Type 2 asks to change an existing email and type 1 to add one; the new address returns
        // under request 25.
        intent = new Intent(this, ChangeEmailActivity.class);
        if (!user.getEmail().equals("")) {
          intent.putExtra("type", 2);
        } else {
          intent.putExtra("type", 1);
        }
        startActivityForResult(intent, 25);
        break;

      case R.id.zjhm_layout:
        // The ID number can be entered only while the snapshot is empty; ChangeCredentials
        // receives the current type and number and returns both under request 2.
        if (user_IdCard.length() == 0) {
          Toast.makeText(this, "证件号选项仅能修改一次，请谨慎提交", Toast.LENGTH_LONG)
              .show();
          intent = new Intent(this, ChangeCredentials.class);
          intent.putExtra("ZJLX", "" + user.getIdCardType());
          intent.putExtra("ZJHM",
              user.getIdCard() != null ? user.getIdCard() : "");
          startActivityForResult(intent, 2);
        }
        break;

      case R.id.gj_layout:
        // Nationality can be chosen only while the snapshot is empty; the picker returns a code
        // and a name under request 20.
        if (user_Nationality.length() == 0) {
          Toast.makeText(this, "国籍选项仅能修改一次，请谨慎提交", Toast.LENGTH_LONG)
              .show();
          intent = new Intent(this, NationalityListActivity.class);
          startActivityForResult(intent, 20);
        }
        break;

      case R.id.diqubh_layout:
        // The city picker returns a code and a name under request 21; the city row and user are
        // both updated there.
        intent = new Intent(this, CityActivity.class);
        startActivityForResult(intent, 21);
        break;

      case R.id.name_layout:
        // The name editor opens only while the snapshot is empty; it uses request 0 and the
        // overload that adds type 1.
        if (user_Name.length() == 0) {
          intentChange(tv_name.getText().toString(), "姓名", "姓名", 0, 1);
        }
        break;
      case R.id.namePin_layout:
        // This row uses request 7 and the same overload with type 1; there is no first-time gate
        // here.
        intentChange(tv_namePin.getText().toString(), "姓名全拼", "姓名全拼", 7, 1);
        break;
      case R.id.juzhu_layout:
        intentChange(tv_juzhu.getText().toString(), "居住地址", "居住地址", 3);
        break;
      case R.id.birth_layout:
        // Birth date can be picked only while the snapshot is empty; code 3 makes showPickerDialog
        // read and write the birth fields.
        if (user_Birth.length() == 0) {
          showPickerDialog(3);
          Toast.makeText(this, "生日选项仅能修改一次，请谨慎提交", Toast.LENGTH_LONG)
              .show();
        }
        break;
      case R.id.pcc_layout:
        // In these list dialogs, which indexes both the label array and its value array, so the
        // row shows the label while user stores the code at the same position.
        new AlertDialog.Builder(this).setTitle("选择身体状况").setItems(physicalConditions,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                tv_pcc.setText(physicalConditions[which]);
                user.setPhysicalCondition(physicalConditionsValue[which]);
              }
            }).show();
        break;
      case R.id.education_layout:
        new AlertDialog.Builder(this).setItems(educations, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_education.setText(educations[which]);
            user.setEducation(educationsValue[which]);
          }
        }).show();
        break;
      case R.id.profession_layout:
        new AlertDialog.Builder(this).setItems(professions, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_profession.setText(professions[which]);
            user.setProfession(professionsValue[which]);
          }
        }).show();
        break;
      case R.id.JobType_layout:
        new AlertDialog.Builder(this).setItems(industrys, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_JobType.setText(industrys[which]);
            user.setIndustry(industrysValue[which]);
          }
        }).show();
        break;
      case R.id.annualincome_layout:
        new AlertDialog.Builder(this).setItems(yearlySalarie, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_annualincome.setText(yearlySalarie[which]);
            user.setYearlySalaries(yearlySalarieValue[which]);
          }
        }).show();
        break;
      case R.id.blood_layout:
        new AlertDialog.Builder(this).setItems(bloods, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_blood.setText(bloods[which]);
            user.setBlood(bloodsValue[which]);
          }
        }).show();
        break;
      case R.id.yrn_layout:
        new AlertDialog.Builder(this).setItems(yearsRunnings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tv_yrn.setText(yearsRunnings[which]);
            user.setYearsRunning(yearsRunningsValue[which]);
          }
        }).show();
        break;

      case R.id.wrn_layout:
        // Weekly run count goes through the text editor under request 5, and onActivityResult
        // parses it to an int.
        intentChange(tv_wrn.getText().toString(), "每周跑步次数", "跑步次数", 5);
        break;

      case R.id.wmd_layout:

        // Code 1 selects the first full marathon date in showPickerDialog.
        showPickerDialog(1);
        break;

      case R.id.wmp_layout:
        // Request 8 returns the full marathon best time as text under the time extra.
        intentchangetime("全马个人最好成绩", 8, user.getFullGoodResult());
        break;

      case R.id.hmd_layout:

        // Code 2 selects the first half marathon date in showPickerDialog.
        showPickerDialog(2);
        break;

      case R.id.hmp_layout:

        // Request 13 returns the half marathon best time under the time extra.
        intentchangetime("半马个人最好成绩", 13, user.getHalfGoodResult());
        break;

      case R.id.rsb_layout:
        // The request code picks which user field onActivityResult sets, and the type int goes to
        // ChangeBrandActivity; for example shoes use 15 and 1, drinks 18 and 5, the running app 19
        // and 4.
        intentchangebrand("跑鞋品牌 ", 15, 1, user.getRunningShoesBrand());
        break;

      case R.id.rcb_layout:
        intentchangebrand("运动服装品牌 ", 16, 2, user.getRunningClothingBrand());
        break;

      case R.id.rwb_layout:
        intentchangebrand("运动手表品牌 ", 17, 3, user.getSportsWatchBrand());
        break;

      case R.id.ldb_layout:
        intentchangebrand("运动饮料品牌 ", 18, 5, user.getSportsDrinkBrand());
        break;

      case R.id.runningApp_layout:
        intentchangebrand("使用的跑步app", 19, 4, user.getRunningApp());
        break;

      case R.id.mrd_layout:
        // Monthly distance uses request 9; an empty answer hides the km suffix.
        intentChange(tv_mrd.getText().toString(), "每月跑步距离", "跑步距离", 9);
        break;

      case R.id.nike_layout://第三方数据关联
        // The third-party link needs a token; without one the tap only shows a prompt and leaves
        // the switch.
        if (Tools.getToken(this).equals("")) {
          Toast.makeText(this, "要实现数据关联功能请先登录", Toast.LENGTH_LONG).show();
          break;
        }
        intent = new Intent(this, WebViewActivity.class);
        // Opens the binding page in WebViewActivity with the token added to the URL, no sharing,
        // under request 1.
        intent.putExtra("Url", Tools.addTokenUrl(this, Tools.getThirdPartyBindingUrl(this)));
        intent.putExtra("Titlebar", getResources().getString(R.string.settings_datalink));
        intent.putExtra("Share", false);
        startActivityForResult(intent, 1);
        break;

      case R.id.stb_layout://跑起点号码
        // Start-number dialog: the shared numberPicker spans minValue to maxValue, 0 to 19, and an
        // unset value of -1 starts at 0. Confirm writes the value to both the row and user; cancel
        // or back only dismisses.
        final Dialog dialog = new Dialog(MyInforActivity.this, R.style.myDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // Turning off the picker's text field leaves scrolling as the only way to change the
        // number.
        final EditText edit = findInput(numberPicker);//使numberpicker的edit不可编辑
        if (edit != null) {
          edit.setEnabled(false);
        }

        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setMinValue(minValue);
        if (-1 == user.getStartNumber()) {
          numberPicker.setValue(0);
        } else {
          numberPicker.setValue(user.getStartNumber());
        }
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Dialog width is 80 percent of the display; for example a 1080-pixel-wide screen gives
        // 864.
        p.width = (int) (m.getDefaultDisplay().getWidth() * 0.8F);
        btn_confirm.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            tv_stb.setText("" + numberPicker.getValue());
            user.setStartNumber(numberPicker.getValue());
            dialog.dismiss();
          }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
          }
        });
        // A touch outside must not close the dialog, so only the two buttons or the back key close
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        break;
      default:
        break;
    }
  }

  /**
   * Shared by the start-number dialog and its confirm listener, which reads the final value from
   * it.
   */
  NumberPicker numberPicker;
  private int maxValue = 19;
  private int minValue = 0;

  /**
   * Returns the first EditText that is a direct child of np, or null when that level has none;
   * nested groups are walked but their results are not returned.
   */
  private EditText findInput(ViewGroup np) {
    int count = np.getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = np.getChildAt(i);
      if (child instanceof ViewGroup) {
        findInput((ViewGroup) child);
      } else if (child instanceof EditText) {
        return (EditText) child;
      }
    }
    return null;
  }

  /**
   * Loads the date map chosen by code from the stored yyyyMMdd string, or from today when it is
   * empty, then opens the picker with the month made 0-based again. Example: stored "20150412"
   * gives 2015, 4, 12 and datePickerDialog(2015, 3, 12, code).
   */
  public void showPickerDialog(int code) {

    if (1 == code) {
      if (user.getFirstFullDate().equals("")) {
        datemap.clear();
        datemap.put("年", mYear);
        datemap.put("月", mMonth + 1);
        datemap.put("日", mDay);

      } else {
        // The day is everything after index 6, so a one- or two-digit day both parse; a string
        // shorter than six characters would throw here.
        int count = user.getFirstFullDate().toString().length();
        datemap.put("年", Integer.parseInt(user.getFirstFullDate().toString()
            .substring(0, 4)));
        datemap.put("月", Integer.parseInt(user.getFirstFullDate().toString()
            .substring(4, 6)));
        datemap.put("日", Integer.parseInt(user.getFirstFullDate().toString()
            .substring(6, count)));

      }

      datePickerDialog(datemap.get("年"), datemap.get("月") - 1,
          datemap.get("日"), code);

    } else if (2 == code) {
      if (user.getFirstHalfDate().equals("")) {
        bandatemap.clear();
        bandatemap.put("年", mYear);
        bandatemap.put("月", mMonth + 1);
        bandatemap.put("日", mDay);

      } else {

        int count = user.getFirstHalfDate().toString().length();
        bandatemap.put("年", Integer.parseInt(user.getFirstHalfDate().toString()
            .substring(0, 4)));
        bandatemap.put("月", Integer.parseInt(user.getFirstHalfDate().toString()
            .substring(4, 6)));
        bandatemap.put("日", Integer.parseInt(user.getFirstHalfDate().toString()
            .substring(6, count)));

      }

      datePickerDialog(bandatemap.get("年"), bandatemap.get("月") - 1,
          bandatemap.get("日"), code);

    }

    // Separate if rather than else-if, but the codes are distinct, so at most one branch runs.
    if (3 == code) {
      if (user.getBirth().equals("")) {
        birthmap.clear();
        birthmap.put("年", mYear);
        birthmap.put("月", mMonth + 1);
        birthmap.put("日", mDay);

      } else {

        int count = user.getBirth().toString().length();
        birthmap.put("年", Integer.parseInt(user.getBirth().toString()
            .substring(0, 4)));
        birthmap.put("月", Integer.parseInt(user.getBirth().toString()
            .substring(4, 6)));
        birthmap.put("日", Integer.parseInt(user.getBirth().toString()
            .substring(6, count)));

      }

      datePickerDialog(birthmap.get("年"), birthmap.get("月") - 1,
          birthmap.get("日"), code);

    }

  }

  /**
   * Reads DatePicker's private year, month and day spinners by reflection and makes their text
   * fields neither focusable nor clickable. If a field is absent on the running platform, or its
   * layout mode has no spinners, the exception is printed and the picker keeps its default input.
   */
  private void prohibitManuallyEntered(DatePicker dp) {
      //禁止手动输入
      try {
          Class<?> forName = Class.forName("android.widget.DatePicker");
          Field yearField = forName.getDeclaredField("mYearSpinner");
          Field monthField = forName.getDeclaredField("mMonthSpinner");
          Field dayField = forName.getDeclaredField("mDaySpinner");

          yearField.setAccessible(true);
          NumberPicker yearPicker = (NumberPicker) yearField.get(dp);
          EditText year = findInput(yearPicker);
          if (year != null) {
              year.setFocusable(false);
              year.setClickable(false);
          }

          monthField.setAccessible(true);
          NumberPicker monthPicker = (NumberPicker) monthField.get(dp);
          EditText month = findInput(monthPicker);
          if (month != null) {
              month.setFocusable(false);
              month.setClickable(false);
          }

          dayField.setAccessible(true);
          NumberPicker dayPicker = (NumberPicker) dayField.get(dp);
          EditText day = findInput(dayPicker);
          if (day != null) {
              day.setFocusable(false);
              day.setClickable(false);
          }

      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * Builds the date dialog. Months are 0-based here, and code 1, 2 or 3 decides which user field
   * and row the Set button writes.
   */
  private void datePickerDialog(int year, int month, int day, final int code) {
    View dialog = LayoutInflater.from(this).inflate(R.layout.dialog, null);
    final DatePicker datePicker = (DatePicker) dialog
        .findViewById(R.id.datepicker);
    Calendar calendar = Calendar.getInstance();
    final int newYear = calendar.get(Calendar.YEAR);
    final int newMonth = calendar.get(Calendar.MONTH);// 从0开始
    final int newDay = calendar.get(Calendar.DAY_OF_MONTH);
    prohibitManuallyEntered(datePicker);

    // Any date past today snaps back to today, and any year before 1900 snaps to 30 December 1900,
    // month 11 being December because months start at 0.
    datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
      @Override
      public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {
        if (isDateAfter(view)) {
          // Re-initializing with this same listener keeps the range checks active for later
          // scrolls.
          view.init(newYear, newMonth, newDay, this);
        }
        if (isDateBefore(view)) {
          view.init(1900, 11, 30, this);
        }
      }

      private boolean isDateAfter(DatePicker view) {
        if (view.getYear() > newYear) {
          return true;
        } else if (view.getYear() == newYear
            && view.getMonth() > newMonth) {
          return true;
        } else if (view.getYear() == newYear
            && view.getMonth() == newMonth
            && view.getDayOfMonth() > newDay) {
          return true;
        } else {
          return false;
        }
      }

      private boolean isDateBefore(DatePicker view) {
        if (!(view.getYear() >= 1900)) {
          return true;
        } else {
          return false;
        }
      }
    });

    // The title is computed once from the starting value and does not follow later scrolling.
    // Example: init(2015, 3, 12) makes month 4 and the title "2015-04-12".
    int getyear = datePicker.getYear();
    int getmonth = datePicker.getMonth() + 1;
    int getday = datePicker.getDayOfMonth();
    String date = "";

    if (getmonth < 10 && getday < 10) {
      date = getyear + "-0" + getmonth + "-0" + getday;
    } else if (getmonth >= 10 && getday < 10) {
      date = getyear + "-" + getmonth + "-0" + getday;
    } else if (getmonth < 10 && getday >= 10) {
      date = getyear + "-0" + getmonth + "-" + getday;
    } else {
      date = getyear + "-" + getmonth + "-" + getday;
    }
    new AlertDialog.Builder(
        this)
        .setTitle(date)
        .setView(dialog)
        .setNeutralButton("设置",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                // Clearing focus makes the spinners commit any pending value before they are read
                // below.
                datePicker.clearFocus();
                // Each code stores the compact form (getdatebuff code 1) on user for upload, and
                // shows the dashed form (code 2) in the row.
                if (1 == code) {
                  String date = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 1);
                  user.setFirstFullDate(date);
                  String date1 = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 2);
                  tv_wmd.setText(date1);

                } else if (2 == code) {
                  String date = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 1);
                  user.setFirstHalfDate(date);
                  String date1 = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 2);
                  tv_hmd.setText(date1);
                } else if (3 == code) {
                  String date = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 1);
                  user.setBirth(date);
                  String date1 = getdatebuff(datePicker
                      .getYear(), datePicker
                      .getMonth() + 1, datePicker
                      .getDayOfMonth(), 2);
                  tv_birth.setText(date1);
                }
              }
            })
        .setNegativeButton("取消",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                dialog.cancel();
              }
            }).create().show();

  }

  /**
   * Formats a 1-based date: code 1 gives yyyyMMdd and code 2 gives yyyy-MM-dd, padding month and
   * day below 10 with a zero. Example: (2015, 4, 12) gives "20150412" or "2015-04-12"; any other
   * code returns "".
   */
  public String getdatebuff(int year, int month, int day, int code) {
    StringBuffer date = new StringBuffer();
    if (code == 1) {
      if (day < 10 && month >= 10) {
        date.append(year + "");
        date.append(month + "");
        date.append("0");
        date.append(day + "");
      } else if (day < 10 && month < 10) {
        date.append(year + "");
        date.append("0");
        date.append(month + "");
        date.append("0");
        date.append(day + "");
      } else if (day >= 10 && month < 10) {
        date.append(year + "");
        date.append("0");
        date.append(month + "");
        date.append("" + "");
        date.append(day + "");
      }

      else {
        date.append(year + "");
        date.append(month + "");
        date.append(day + "");
      }

    } else if (code == 2) {
      if (day < 10 && month >= 10) {
        date.append(year + "");
        date.append("-");
        date.append(month + "");
        date.append("-0");
        date.append(day + "");
      } else if (day < 10 && month < 10) {
        date.append(year + "");
        date.append("-0");
        date.append(month + "");
        date.append("-0");
        date.append(day + "");
      } else if (day >= 10 && month < 10) {
        date.append(year + "");
        date.append("-0");
        date.append(month + "");
        date.append("-");
        date.append(day + "");
      } else {
        date.append(year + "");
        date.append("-");
        date.append(month + "");
        date.append("-");
        date.append(day + "");
      }
    }

    return date.toString();
  }

  /**
   * Splits a stored compact date into the map chosen by code; a blank string leaves that map as it
   * was. Example: "19900305" gives 1990, 3 and 5.
   */
  private void getdate(String date, int code) {

    if (code == 1) {
      if (date.trim().length() > 0) {
        datemap.clear();
        String str1 = date.substring(0, 4);
        String str2 = date.substring(4, 6);
        String str3 = date.substring(6);

        datemap.put("年", Integer.parseInt(str1));
        datemap.put("月", Integer.parseInt(str2));
        datemap.put("日", Integer.parseInt(str3));

      }

    } else if (code == 2) {

      if (date.trim().length() > 0) {
        bandatemap.clear();
        String str1 = date.substring(0, 4);
        String str2 = date.substring(4, 6);
        String str3 = date.substring(6);

        bandatemap.put("年", Integer.parseInt(str1));
        bandatemap.put("月", Integer.parseInt(str2));
        bandatemap.put("日", Integer.parseInt(str3));
      }

    }

    if (code == 3) {
      if (date.trim().length() > 0) {
        birthmap.clear();
        String str1 = date.substring(0, 4);
        String str2 = date.substring(4, 6);
        String str3 = date.substring(6);
        birthmap.put("年", Integer.parseInt(str1));
        birthmap.put("月", Integer.parseInt(str2));
        birthmap.put("日", Integer.parseInt(str3));
      }

    }
  }

  /**
   * Opens ChangetimeActivity with a title and the current time; the new time returns under the
   * time extra for request 8 or 13.
   */
  private void intentchangetime(String title, int code, String time) {
    Intent intent = new Intent(this, ChangetimeActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("time", time);
    startActivityForResult(intent, code);
  }

  /**
   * Opens ChangeBrandActivity with a title, the brand type and the current value; the choice
   * returns under the brand extra for requests 15 to 19.
   */
  private void intentchangebrand(String title, int code, int type,
                                 String send_content) {
    Intent intent = new Intent(this, ChangeBrandActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("type", type);
    intent.putExtra("content", send_content);
    startActivityForResult(intent, code);
  }


  /**
   * Opens the shared text editor with the current value and titles; the answer returns under the
   * NewNICHEN extra for the given request code.
   */
  private void intentChange(String nichen, String title, String prompt, int code) {
    Intent intent = new Intent(this, ChangeNichen.class);
    intent.putExtra("NICHEN", nichen);
    intent.putExtra("TITLE", title);
    intent.putExtra("prompt", prompt);
    startActivityForResult(intent, code);
  }

  /**
   * Same editor plus a type extra, and idCardType when the title is the ID-number title, so the
   * editor can tell the kind of field it is editing.
   */
  private void intentChange(String nichen, String title, String prompt, int code, int requestCode) {
    Intent intent = new Intent(this, ChangeNichen.class);
    intent.putExtra("NICHEN", nichen);
    intent.putExtra("TITLE", title);
    if (title.equalsIgnoreCase("证件号码")) {
      intent.putExtra("idCardType", user.getIdCardType());
    }
    intent.putExtra("prompt", prompt);
    intent.putExtra("type", requestCode);
    startActivityForResult(intent, code);
  }

  /**
   * Copies every user field into its row. Numeric fields use -1 for unset and show empty text.
   * Coded choices are turned into labels by searching the value arrays; when no code matches, the
   * row keeps its current text.
   */
  private void Showinfo() {
    // With an avatar URL the remote image loads, with a placeholder matching gender 1 or 2;
    // without one, a local placeholder shows only for gender 1 or 2, and otherwise both views stay
    // as the layout set them.
    if (!user.getAvator().equals("")) {
      iv_head2.setVisibility(View.GONE);
      iv_head.setVisibility(View.VISIBLE);
      if (user.getGender() == 2) {
        bitmapUtils.configDefaultLoadingImage(R.drawable.girl);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.girl);
      } else if (user.getGender() == 1) {
        bitmapUtils.configDefaultLoadingImage(R.drawable.boy);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.boy);
      }
      bitmapUtils.display(iv_head, user.getAvator());
    } else {
      if (user.getGender() != -1 && user.getGender() > 0) {
        iv_head.setVisibility(View.GONE);
        iv_head2.setVisibility(View.VISIBLE);
        if (user.getGender() == 2) {
          iv_head2.setImageResource(R.drawable.girl);
        } else if (user.getGender() == 1) {
          iv_head2.setImageResource(R.drawable.boy);
        }
      }
    }

    tv_name.setText(isnull(user.getName()));
    tv_namePin.setText(isnull(user.getNamePin()));
    tv_nichen.setText(isnull(user.getNickname()));
    if (user.getGender() != -1 && user.getGender() > 0) {

      // Gender 1 shows sexs[0] and gender 2 sexs[1].
      tv_sex.setText(sexs[user.getGender() - 1]);
    } else {
      tv_sex.setText("");
    }
    // Phone, email and ID number are shown masked; user keeps the full values for upload.
    tv_phone.setText(resetPhoneString(user.getMobile()));
    tv_email.setText(resetEmailString(user.getEmail()));
    if (user.getIdCardType() != -1 && user.getIdCardType() > 0) {
      tv_zjlx.setText(isnull(zj[user.getIdCardType() - 1]));
    } else {
      tv_zjlx.setText("");
    }
    tv_zjhm.setText(isnull(resetIdCardString(user.getIdCard())));

    // Birth is stored as yyyyMMdd and shown dashed via birthmap. Example: "19900305" shows
    // "1990-03-05".
    if (user.getBirth().equals("")) {
      tv_birth.setText("");
    } else {
      String birth = user.getBirth();
      if (birth != null & !birth.equalsIgnoreCase("null"))
        getdate(birth, 3);
      // When birth is the text "null", getdate is skipped, the map has no year and the row keeps
      // its layout text.
      if (birthmap.get("年") != null) {
        if (birthmap.get("日") < 10 && birthmap.get("月") < 10) {
          tv_birth.setText(birthmap.get("年") + "-0" + birthmap.get("月") + "-0" + birthmap.get("日"));
        } else if (birthmap.get("日") >= 10 && birthmap.get("月") < 10) {
          tv_birth.setText(birthmap.get("年") + "-0" + birthmap.get("月") + "-" + birthmap.get("日"));
        } else if (birthmap.get("日") < 10 && birthmap.get("月") >= 10) {
          tv_birth.setText(birthmap.get("年") + "-" + birthmap.get("月") + "-0" + birthmap.get("日"));
        } else {
          tv_birth.setText(birthmap.get("年") + "-" + birthmap.get("月") + "-" + birthmap.get("日"));
        }
      }
    }
    tv_gj.setText(user.getNationalityName());
    tv_diqubh.setText(user.getCityName());
    tv_diquqc.setText(isnull("" + user.getAreaFullName()));
    tv_juzhu.setText(isnull(user.getAddress()));

    if (user.getPhysicalCondition() != -1 && user.getPhysicalCondition() > 0) {
      for (int i = 0; i < physicalConditionsValue.length; i++) {
        if (physicalConditionsValue[i] == user.getPhysicalCondition()) {
          tv_pcc.setText(physicalConditions[i]);
        }
      }
    } else {
      tv_pcc.setText("");
    }
    if (user.getYearsRunning() != -1 && user.getYearsRunning() > 0) {
      for (int i = 0; i < yearsRunningsValue.length; i++) {
        if (yearsRunningsValue[i] == user.getYearsRunning()) {
          tv_yrn.setText(yearsRunnings[i]);
        }
      }
    } else {
      tv_yrn.setText("");
    }


    if (user.getStartNumber() != -1) {
      tv_stb.setText("" + user.getStartNumber());
    } else {
      tv_stb.setText("");
    }

    // The suffix next to the weekly count is visible only when a count is set.
    if (user.getWeeklyRunningNumber() != -1) {
      tv_wrn.setText("" + user.getWeeklyRunningNumber());
      tv_wrn_sequence.setVisibility(View.VISIBLE);
    } else {
      tv_wrn.setText("");
      tv_wrn_sequence.setVisibility(View.GONE);
    }

    if (user.getFirstFullDate().equals("")) {
      tv_wmd.setText("");
    } else {
      // Same compact-to-dashed conversion as birth, through datemap; this branch has no null
      // guard, so the stored string must parse.
      getdate(user.getFirstFullDate(), 1);
      if (datemap.get("日") < 10 && datemap.get("月") < 10) {
        tv_wmd.setText(datemap.get("年") + "-0" + datemap.get("月") + "-0" + datemap.get("日"));
      } else if (datemap.get("日") >= 10 && datemap.get("月") < 10) {
        tv_wmd.setText(datemap.get("年") + "-0" + datemap.get("月") + "-" + datemap.get("日"));
      } else if (datemap.get("日") < 10 && datemap.get("月") >= 10) {
        tv_wmd.setText(datemap.get("年") + "-" + datemap.get("月") + "-0" + datemap.get("日"));
      } else {
        tv_wmd.setText(datemap.get("年") + "-" + datemap.get("月") + "-" + datemap.get("日"));
      }
    }

    tv_wmp.setText(user.getFullGoodResult());
    if (user.getFirstHalfDate().equals("")) {
      tv_hmd.setText("");
    } else {
      // Same conversion for the half marathon date through bandatemap.
      getdate(user.getFirstHalfDate(), 2);
      if (bandatemap.get("日") < 10 && bandatemap.get("月") < 10) {
        tv_hmd.setText(bandatemap.get("年") + "-0" + bandatemap.get("月") + "-0" + bandatemap.get("日"));
      } else if (bandatemap.get("日") >= 10 && bandatemap.get("月") < 10) {
        tv_hmd.setText(bandatemap.get("年") + "-0" + bandatemap.get("月") + "-" + bandatemap.get("日"));
      } else if (bandatemap.get("日") < 10 && bandatemap.get("月") >= 10) {
        tv_hmd.setText(bandatemap.get("年") + "-" + bandatemap.get("月") + "-0" + bandatemap.get("日"));
      } else {
        tv_hmd.setText(bandatemap.get("年") + "-" + bandatemap.get("月") + "-" + bandatemap.get("日"));
      }
    }
    tv_hmp.setText(user.getHalfGoodResult());

    // The km unit shows only beside a set distance.
    if (user.getMonthlyRunningDistance() != -1) {
      tv_mrd.setText("" + user.getMonthlyRunningDistance());
      tv_mrd_km.setVisibility(View.VISIBLE);
    } else {
      tv_mrd.setText("");
      tv_mrd_km.setVisibility(View.GONE);
    }

    if (user.getEducation() != -1 && user.getEducation() > 0) {
      for (int i = 0; i < educationsValue.length; i++) {
        if (educationsValue[i] == user.getEducation()) {
          tv_education.setText(educations[i]);
        }
      }
    } else {
      tv_education.setText("");
    }
    if (user.getProfession() != -1 && user.getProfession() > 0) {
      for (int i = 0; i < professionsValue.length; i++) {
        if (professionsValue[i] == user.getProfession()) {
          tv_profession.setText(professions[i]);
        }
      }
    } else {
      tv_profession.setText("");
    }
    if (user.getIndustry() != -1 && user.getIndustry() > 0) {
      for (int i = 0; i < industrysValue.length; i++) {
        if (industrysValue[i] == user.getIndustry()) {
          tv_JobType.setText(industrys[i]);
        }
      }
    } else {
      tv_JobType.setText("");
    }
    if (user.getYearlySalaries() != -1 && user.getYearlySalaries() > 0) {
      for (int i = 0; i < yearlySalarieValue.length; i++) {
        if (yearlySalarieValue[i] == user.getYearlySalaries()) {
          tv_annualincome.setText(yearlySalarie[i]);
        }
      }
    } else {
      tv_annualincome.setText("");
    }
    if (user.getBlood() != -1 && user.getBlood() > 0) {
      for (int i = 0; i < bloodsValue.length; i++) {
        if (bloodsValue[i] == user.getBlood()) {
          tv_blood.setText(bloods[i]);
        }
      }
    } else {
      tv_blood.setText("");
    }
  }

  /**
   * Turns the literal text "null" into an empty string; any other value passes through.
   */
  public String isnull(String s) {
    if (s.equals("null") || s.equals(null)) {
      s = "";
    }
    return s;
  }

  /**
   * Replaces the last four characters with four stars and leaves strings under five characters as
   * they are. Example: "123456789" shows "12345****".
   */
  public String resetIdCardString(String str) {
    String strSub;
    if (str.equals("null") || str.equals(null)) {
      strSub = "";
    } else {
      if (str.length() < 5) {
        strSub = str;
      } else {
        String len = "****";
        strSub = str.substring(0, str.length() - 4) + len;
      }
    }

    return strSub;
  }

  /**
   * Keeps the first two characters, replaces the next three with stars and keeps the rest, so the
   * length never changes. Example: "12345678901" shows "12***678901".
   */
  public String resetPhoneString(String Phone) {
    String strSub;
    if (Phone.equals("null") || Phone.equals(null)) {
      strSub = "";
    } else {
      if (Phone.length() < 5) {
        strSub = Phone;
      } else {
        String len = "***";
        strSub = Phone.substring(0, 2) + len + Phone.substring(5);
      }
    }

    return strSub;
  }

  /**
   * Masks characters 2 to 4 of the part before the single at sign. Example: a local part "abcdefg"
   * shows "ab***fg". An address without exactly one at sign, or with a local part under five
   * characters, is shown unchanged.
   */
  public String resetEmailString(String email) {
    String strSub;
    if (email.equals("null") || email.equals(null)) {
      strSub = "";
    } else {
      String[] str = email.split("@");
      if (str.length == 2) {
        strSub = email;
        if (str[0].length() < 5) {
          strSub = email;
        } else {
          String len = "***";
          strSub = str[0].substring(0, 2) + len + str[0].substring(5) + "@" + str[1];
        }
      } else {
        strSub = email;
      }
    }
    return strSub;
  }


  /**
   * Uploads the full profile. No network shows a toast only, and no token opens login under
   * request 26. Name, spelling, nickname and address come from the row text; every other field
   * comes from user.
   */
  private void Asyncupdate() {
    if (!Tools.isNetworkAvailable(MyInforActivity.this)) {
      Toast.makeText(MyInforActivity.this, R.string.network_check,
          Toast.LENGTH_SHORT).show();
      return;
    }

    final String token = Tools.getToken(getApplicationContext());
    if ("".equals(token)) {
      Toast.makeText(MyInforActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(MyInforActivity.this, LoginActivity.class);
      startActivityForResult(intent, 26);
      return;
    }

    String url = Constants.SERVER_URL + "?"
        + "method=shm.member.profile.update2&os_type=android&os_version="
        + Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this)
        + "&app_language=zh&channel=android&token=" + token;
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();

    params.put("name", tv_name.getText().toString());
    params.put("wholeNamePin", tv_namePin.getText().toString());
    params.put("nickname", tv_nichen.getText().toString());
    params.put("gender", user.getGender());
    params.put("idCardType", user.getIdCardType());
    // The ID number is sent upper-cased, so a trailing x goes out as X.
    params.put("idCard", user.getIdCard().toUpperCase());
    params.put("birth", user.getBirth());
    params.put("nationalityCode", user.getNationality());
    params.put("cityCode", user.getCityCode());
    params.put("address", tv_juzhu.getText().toString());
    params.put("physicalCondition", user.getPhysicalCondition());
    Log.v("yearsRunning", "" + user.getYearsRunning());
    params.put("yearsRunning", user.getYearsRunning());
    params.put("weeklyRunningNumber", user.getWeeklyRunningNumber());
    params.put("firstFullDate", user.getFirstFullDate());
    params.put("fullGoodResult", user.getFullGoodResult());
    params.put("firstHalfDate", user.getFirstHalfDate());
    params.put("halfGoodResult", user.getHalfGoodResult());
    params.put("runningShoesBrand", user.getRunningShoesBrand());
    params.put("runningClothingBrand", user.getRunningClothingBrand());
    params.put("sportsWatchBrand", user.getSportsWatchBrand());
    params.put("sportsDrinkBrand", user.getSportsDrinkBrand());
    params.put("runningApp", user.getRunningApp());
    params.put("monthlyRunningDistance", user.getMonthlyRunningDistance());
    params.put("education", user.getEducation());
    params.put("profession", user.getProfession());
    params.put("industry", user.getIndustry());
    params.put("yearlySalaries", user.getYearlySalaries());
    params.put("blood", user.getBlood());
    // An empty start-number row sends -1 even if user holds a number.
    params.put("startNumber", "".equals(tv_stb.getText().toString()) ? -1 : user.getStartNumber());
    // The signed text is the query after the question mark, an ampersand, then the encoded params.
    // Example: "method=...&token=T&name=..." is passed to CreateSign, and the result is sent as
    // the Authorization header.
    String sign_url = url.substring(url.indexOf("?") + 1) + "&" + params.toString();
    String sign = Tools.CreateSign(sign_url);
    client.addHeader("Authorization", sign);
    client.get(MyInforActivity.this, url, params,
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
            try {
              String str = new String(responseBody, "UTF-8");
              // The flag is set to true as soon as any reply arrives, before parsing, so a reply
              // with successful false still counts as delivered.
              Util.setSharedPreferences(MyInforActivity.this, "updateMyInfo", "true");
              Log.d("response", str);
              JSONObject data = new JSONObject(str);
              if (data.getBoolean("successful")) {
                // The completeness flag from the reply is stored through Tools as the text true or
                // false.
                String memberInfoIsComplete = String.valueOf(data.getBoolean("memberInfoIsComplete"));
                Log.d("memberInfoIsComplete", memberInfoIsComplete);
                Tools.setMemberInfoIsComplete(MyInforActivity.this, memberInfoIsComplete);
              } else {
                Tools.TokenIsValid(MyInforActivity.this.getApplicationContext(), data);
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
            Toast.makeText(MyInforActivity.this, MyInforActivity.this.getResources().getString(R.string.failure_desc),
                Toast.LENGTH_SHORT).show();
            // On failure the flag goes to false and user is saved, so the next onCreate restores
            // these edits from disk instead of the caller's copy.
            Util.setSharedPreferences(MyInforActivity.this, "updateMyInfo", "false");
            saveUserInfo(user);
          }

        });
  }

  /**
   * Maps an empty string to -1, the unset marker; any other text is parsed, and non-numeric text
   * throws NumberFormatException.
   */
  public int isNotnull(String str) {
    if ("".equals(str)) {
      return -1;
    } else {
      return Integer.parseInt(str);
    }
  }

  // 重写onActivityResult方法
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Applies results from the editors, pickers and photo steps. The request code picks the target
    // field, and most branches act only on RESULT_OK, updating both the row and user.
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {

      case 0:

        if (resultCode == RESULT_OK) {
          tv_name.setText(data.getStringExtra("NewNICHEN"));
          user.setName(tv_name.getText().toString());
        }

        break;

      case 1:

        if (resultCode == RESULT_OK) {
          tv_nichen.setText(data.getStringExtra("NewNICHEN"));
          user.setNickname(tv_nichen.getText().toString());
        }

        break;

      case 2:

        if (resultCode == RESULT_OK) {
          String id = data.getStringExtra("zjlx");

          // The type arrives as text; for example "1" shows zj[0] and stores type 1.
          tv_zjlx.setText(zj[Integer.parseInt(id) - 1]);

          user.setIdCardType(Integer.parseInt(id));

          String strSub = data.getStringExtra("zjhm");

          user.setIdCard(strSub);

          // The row shows the new number masked, while user keeps it in full for upload.
          tv_zjhm.setText(isnull(resetIdCardString(user.getIdCard())));
        }

        break;
      case 3:

        if (resultCode == RESULT_OK) {
          tv_juzhu.setText(data.getStringExtra("NewNICHEN"));
          user.setAddress(tv_juzhu.getText().toString());
        }

        break;

      case 4:

        if (resultCode == RESULT_OK) {
          // The row text is set before parsing, so a non-numeric answer is still shown while user
          // keeps its old number and a toast asks for digits.
          tv_yrn.setText(data.getStringExtra("NewNICHEN"));
          try {
            data.getStringExtra("NewNICHEN");
            user.setYearsRunning(Integer.parseInt(data.getStringExtra("NewNICHEN")));
          } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "请填入数字", Toast.LENGTH_SHORT).show();
          }
        }

        break;

      case 5:

        if (resultCode == RESULT_OK) {
          // An empty answer hides the suffix, and the parse below then fails on "", so user keeps
          // its previous count.
          if (!"".equals(data.getStringExtra("NewNICHEN"))) {
            tv_wrn_sequence.setVisibility(View.VISIBLE);
          } else {
            tv_wrn_sequence.setVisibility(View.GONE);
          }
          tv_wrn.setText(data.getStringExtra("NewNICHEN"));
          try {
            user.setWeeklyRunningNumber(Integer.parseInt(data.getStringExtra("NewNICHEN")));
          } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "请填入数字", Toast.LENGTH_SHORT).show();
          }
        }

        break;

      case 7:

        if (resultCode == RESULT_OK) {
          tv_namePin.setText(data.getStringExtra("NewNICHEN"));
          user.setNamePin(tv_namePin.getText().toString());
        }

        break;

      case 8:

        if (resultCode == RESULT_OK) {
          tv_wmp.setText(data.getStringExtra("time"));

          user.setFullGoodResult(data.getStringExtra("time"));
        }

        break;

      case 9:

        if (resultCode == RESULT_OK) {
          // An empty answer hides the km unit; the parse below then fails and user keeps its
          // previous distance.
          if (!"".equals(data.getStringExtra("NewNICHEN"))) {
            tv_mrd_km.setVisibility(View.VISIBLE);
          } else {
            tv_mrd_km.setVisibility(View.GONE);
          }
          tv_mrd.setText(data.getStringExtra("NewNICHEN"));
          try {
            user.setMonthlyRunningDistance(Integer.parseInt(data.getStringExtra("NewNICHEN")));
          } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "请填入数字", Toast.LENGTH_SHORT).show();
          }

        }

        break;
      case 10:
        // Gallery results are used whenever data is present, without checking resultCode; null
        // data, as from a cancel, skips cropping.
        if (data != null)
          startPhotoZoom(data.getData());
        break;
      case 11:
        if (resultCode == RESULT_OK) {
          // The camera wrote to imageUri rather than into data, so the crop step reads that file.
          startPhotoZoom(imageUri);
        }
        break;
      case 12:
        if (data != null) {
          // Crop results go to setPicToView whenever data is present.
          setPicToView(data);
        }

        break;

      case 13:
        if (resultCode == RESULT_OK) {
          tv_hmp.setText(data.getStringExtra("time"));
          user.setHalfGoodResult(data.getStringExtra("time"));
        }
        break;

      case 15:
        if (resultCode == RESULT_OK) {
          // Brand answers only update user; their rows are not refreshed here.
          user.setRunningShoesBrand(data.getStringExtra("brand"));
        }
        break;
      case 16:
        if (resultCode == RESULT_OK) {
          user.setRunningClothingBrand(data.getStringExtra("brand"));
        }
        break;
      case 17:
        if (resultCode == RESULT_OK) {
          user.setSportsWatchBrand(data.getStringExtra("brand"));
        }
        break;
      case 18:
        if (resultCode == RESULT_OK) {
          user.setSportsDrinkBrand(data.getStringExtra("brand"));
        }
        break;
      case 19:
        if (resultCode == RESULT_OK) {
          user.setRunningApp(data.getStringExtra("brand"));
        }
        break;
      case 20:
        if (resultCode == RESULT_OK) {
          String nationalityCode = data.getStringExtra("nationalityCode");
          String nationalityName = data.getStringExtra("name");
          tv_gj.setText(nationalityName);
          user.setNationality(nationalityCode);
          user.setNationalityName(nationalityName);
        }
        break;
      case 21:
        if (resultCode == RESULT_OK) {
          String cityCode = data.getStringExtra("cityCode");
          String cityName = data.getStringExtra("name");
          tv_diqubh.setText(cityName);
          user.setCityCode(cityCode);
          user.setCityName(cityName);
        }
        break;
      case 23:
        if (resultCode == RESULT_OK) {
          // Start number entered as text; a non-numeric answer is shown while user keeps its old
          // value.
          tv_stb.setText(data.getStringExtra("NewNICHEN"));
          try {
            user.setStartNumber(Integer.parseInt(data.getStringExtra("NewNICHEN")));
          } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "请填入数字", Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case 24:
        if (resultCode == RESULT_OK) {
          tv_phone.setText(resetPhoneString(data.getStringExtra("binding")));
          user.setMobile(data.getStringExtra("binding"));
        }
        break;
      case 25:
        if (resultCode == RESULT_OK) {
          tv_email.setText(resetEmailString(data.getStringExtra("binding")));
          user.setEmail(data.getStringExtra("binding"));
        }
        break;
      case 26:
        if (resultCode == RESULT_OK) {
          // After a login started from this screen succeeds, the binding check runs again with the
          // new token.
          BindingStatus();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Asks the server whether the third-party account is bound and shows or hides its row and
   * divider. Nothing is signed but the query, because the request has no params; the progress
   * dialog stays up until either callback.
   */
  private void BindingStatus() {
    final String token = Tools.getToken(this);
    if ("".equals(token)) {
      Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(this, LoginActivity.class);
      startActivityForResult(intent, 26);
      return;
    }
    Tools.showProgress(this, "正在获取数据，请稍候...");
    String url = Constants.SERVER_URL + "?"
        + "method=shm.member.profile.thirdpartyAccounts.bindingStatus.nike&os_type=android&os_version="
        + Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this)
        + "&app_language=" + getResources().getConfiguration().locale.getLanguage() + "&channel=android&token=" + Tools.getToken(this);
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    String sign_url = url.substring(url.indexOf("?") + 1);
    String sign = Tools.CreateSign(sign_url);
    client.addHeader("Authorization", sign);
    client.get(MyInforActivity.this, url, params,
        new AsyncHttpResponseHandler() {

          @Override
          public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
            Tools.cancelProgress();
            Toast.makeText(MyInforActivity.this, "获取绑定数据失败", Toast.LENGTH_SHORT)
                .show();
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
            Tools.cancelProgress();
            try {
              String str = new String(responseBody, "UTF-8");
              JSONObject data = new JSONObject(str);
              if (data.getBoolean("successful")) {
                JSONObject data1 = data.getJSONObject("data");
                if (data1 != null) {
                  if (data1.getBoolean("nikeIsBinded")) {
                    // isShown is true only when the view and all its ancestors are visible; the
                    // row and divider are toggled only when both agree.
                    if (nike_layout.isShown() && nike_view.isShown()) {
                      nike_layout.setVisibility(View.GONE);
                      nike_view.setVisibility(View.GONE);
                    }
                  } else {
                    if (!nike_layout.isShown() && !nike_view.isShown()) {
                      nike_layout.setVisibility(View.VISIBLE);
                      nike_view.setVisibility(View.VISIBLE);
                    }
                  }
                }
              } else {
                // A reply with successful false goes to Tools.TokenIsValid together with the
                // parsed data.
                Tools.TokenIsValid(MyInforActivity.this, data);
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

        });
  }


  /**
   * Offers the gallery, returning under request 10, or the camera, under request 11; both results
   * go on to startPhotoZoom.
   */
  private void ShowPickDialog() {
    new AlertDialog.Builder(this)
        .setTitle("设置头像")//标题
        .setNegativeButton("相册", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent1 = new Intent(Intent.ACTION_PICK, null);
            intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent1, 10);
          }
        })
        .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            //用于保存调用相机拍照后所生成的文件
            File file = new File(Environment.getExternalStorageDirectory(), "photoname" + ".png");
            try {
              if (file.exists()) {
                file.delete();
              }
              file.createNewFile();
            } catch (Exception e) {
              e.printStackTrace();
            }
            imageUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 下面这句指定调用相机拍照后的照片存储的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 11);
          }
        }).show();
  }


  /**
   * Asks for a square crop of 100 by 100 pixels, returning under request 12. On the two brands
   * tested, the crop writes a JPEG to small.jpg; on others the bitmap comes back in the result.
   */
  public void startPhotoZoom(Uri uri) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    // 设置裁剪
    intent.putExtra("crop", "true");
    // aspectX aspectY 是宽高的比例
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    // outputX outputY 是裁剪图片宽高
    intent.putExtra("outputX", 100);
    intent.putExtra("outputY", 100);
    if (Build.BRAND.toLowerCase().contains("sony") || Build.BRAND.toLowerCase().contains("xiaomi")) {
      uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/" + "small.jpg");
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    } else {
      intent.putExtra("return-data", true);
    }
    startActivityForResult(intent, 12);
  }


  private void setPicToView(Intent picdata) {
    // This must be the same brand test as in startPhotoZoom, so the image is read from where the
    // crop put it.
    if (Build.BRAND.toLowerCase().contains("sony") || Build.BRAND.toLowerCase().contains("xiaomi")) {
      Bitmap bitmap = null;
      try {
        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uritempFile));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      // An unreadable crop file aborts quietly, leaving the old avatar and sending nothing.
      if (bitmap == null) {
        return;
      }
      BitmapDrawable mdraw = new BitmapDrawable(bitmap);

      iv_head2.setVisibility(View.GONE);
      iv_head.setVisibility(View.VISIBLE);
      iv_head.setImageDrawable(mdraw);
      this.bitmap = bitmap;
      // Order matters: the Base64 text must be set before Asyncphoto reads it.
      bitmapBase64 = Bitmap2StrByBase64(bitmap);
      setBitmapurl(bitmap);
      Asyncphoto();
    } else {
      //bundle.get("data")中存的 是该图片的 Bitmap 对象
      Bundle bundle = picdata.getExtras();
      if (bundle != null) {
        // Without a file output the crop returns the bitmap under the data extra.
        Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
        BitmapDrawable mdraw = new BitmapDrawable(bitmap);
        iv_head2.setVisibility(View.GONE);
        iv_head.setVisibility(View.VISIBLE);
        iv_head.setImageDrawable(mdraw);
        this.bitmap = bitmap;
        bitmapBase64 = Bitmap2StrByBase64(bitmap);

        setBitmapurl(bitmap);
        Asyncphoto();
      }
    }

  }


  /**
   * Decodes a bitmap from a path, returning null when the file is missing or cannot be opened.
   */
  public static Bitmap getLoacalBitmap(String path) {
    try {
      if (new File(path).exists()) {
        FileInputStream fis = new FileInputStream(path);
        return BitmapFactory.decodeStream(fis);
      }
      return null;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }

  }


  /**
   * Writes the bitmap as PNG to the same external file the camera uses, replacing any earlier one;
   * the quality value 100 has no effect for PNG.
   */
  public void setBitmapurl(Bitmap bitmap) {
    File file = new File(Environment.getExternalStorageDirectory(), "photoname" + ".png");
    try {
      if (file.exists()) {
        file.delete();
      }
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Compresses to JPEG at quality 40 to keep the upload small, then Base64-encodes it with DEFAULT
   * flags, which insert line breaks.
   */
  public String Bitmap2StrByBase64(Bitmap bit) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
    byte[] bytes = bos.toByteArray();
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /**
   * Uploads bitmapBase64 as avorBase64 with the same signing scheme as Asyncupdate, so the image
   * text is part of the signature. On success the URL in the reply becomes the user's avatar and
   * is loaded with a placeholder matching gender.
   */
  private void Asyncphoto() {
    final String token = Tools.getToken(getApplicationContext());
    if ("".equals(token)) {
      Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(this, LoginActivity.class);
      startActivityForResult(intent, 26);
      return;
    }
    Tools.showProgress(this, "正在上传，请稍候...");
    String url = Constants.SERVER_URL + "?"
        + "method=shm.member.profile.updateAvator&os_type=android&os_version="
        + Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this)
        + "&app_language=zh&channel=android&token=" + token;
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    Log.v("Base64", bitmapBase64);
    params.put("avatorBase64", bitmapBase64);
    String sign_url = url.substring(url.indexOf("?") + 1) + "&" + params.toString();
    String sign = Tools.CreateSign(sign_url);
    client.addHeader("Authorization", sign);
    client.get(MyInforActivity.this, url, params,
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
            Tools.cancelProgress();
            try {
              String str = new String(responseBody, "UTF-8");
              Log.d("response", str);
              JSONObject data = new JSONObject(str);
              if (data.getBoolean("successful")) {
                String imgUrl = data.getString("avatorUrl");
                user.setAvator(imgUrl);
                iv_head2.setVisibility(View.GONE);
                iv_head.setVisibility(View.VISIBLE);
                if (2 == user.getGender()) {
                  bitmapUtils.configDefaultLoadingImage(R.drawable.girl);
                  bitmapUtils.configDefaultLoadFailedImage(R.drawable.girl);
                } else {
                  bitmapUtils.configDefaultLoadingImage(R.drawable.boy);
                  bitmapUtils.configDefaultLoadFailedImage(R.drawable.boy);
                }
                bitmapUtils.display(iv_head, user.getAvator());
              } else {
                Tools.TokenIsValid(MyInforActivity.this, data);
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
            Tools.cancelProgress();
            Toast.makeText(MyInforActivity.this, MyInforActivity.this.getResources().getString(R.string.failure_desc),
                Toast.LENGTH_SHORT).show();
          }
        });
  }

  /**
   * The back key uploads, returns the user under newUser and finishes with the swipe animation;
   * unlike the back arrow, it never returns the map or the register flag. All other keys return
   * false without reaching super.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 按下键盘上返回按钮
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_DOWN) {

      Asyncupdate();
      Intent intent = new Intent();
      intent.putExtra("newUser", user);
      setResult(RESULT_OK, intent);
      scrollToFinishActivity();
      return super.onKeyDown(keyCode, event);
    }
    return false;

  }

  private void init() {
    // Today's date is stored as the default for empty date pickers.
    final Calendar ca = Calendar.getInstance();
    mYear = ca.get(Calendar.YEAR);
    mMonth = ca.get(Calendar.MONTH);
    mDay = ca.get(Calendar.DAY_OF_MONTH);

    pe_back = (ImageView) findViewById(R.id.pe_back);
    emergency_contact = (RelativeLayout) findViewById(R.id.emergency_contact);
    changepwd_layout = (RelativeLayout) findViewById(R.id.changepwd_layout);
    login_layout = (RelativeLayout) findViewById(R.id.login_layout);
    head_layout = (RelativeLayout) findViewById(R.id.head_layout);
    nichen_layout = (RelativeLayout) findViewById(R.id.nichen_layout);
    sex_layout = (RelativeLayout) findViewById(R.id.sex_layout);
    phone_layout = (RelativeLayout) findViewById(R.id.phone_layout);
    email_layout = (RelativeLayout) findViewById(R.id.email_layout);
    zjhm_layout = (RelativeLayout) findViewById(R.id.zjhm_layout);
    gj_layout = (RelativeLayout) findViewById(R.id.gj_layout);
    diqubh_layout = (RelativeLayout) findViewById(R.id.diqubh_layout);
    diquqc_layout = (RelativeLayout) findViewById(R.id.diquqc_layout);
    juzhu_layout = (RelativeLayout) findViewById(R.id.juzhu_layout);
    birth_layout = (RelativeLayout) findViewById(R.id.birth_layout);
    name_layout = (RelativeLayout) findViewById(R.id.name_layout);
    namePin_layout = (RelativeLayout) findViewById(R.id.namePin_layout);
    runningApp_layout = (RelativeLayout) findViewById(R.id.runningApp_layout);


    iv_head = (ImageView) findViewById(R.id.iv_head);
    iv_head2 = (ImageView) findViewById(R.id.iv_head2);
    tv_nichen = (TextView) findViewById(R.id.tv_nichen);
    tv_sex = (TextView) findViewById(R.id.tv_sex);
    tv_phone = (TextView) findViewById(R.id.tv_phone);
    tv_email = (TextView) findViewById(R.id.tv_email);
    tv_zjlx = (TextView) findViewById(R.id.tv_zjlx);
    tv_zjhm = (TextView) findViewById(R.id.tv_zjhm);
    tv_gj = (TextView) findViewById(R.id.tv_gj);
    tv_diqubh = (TextView) findViewById(R.id.tv_diqubh);
    tv_diquqc = (TextView) findViewById(R.id.tv_diquqc);
    tv_juzhu = (TextView) findViewById(R.id.tv_juzhu);
    tv_birth = (TextView) findViewById(R.id.tv_birth);
    tv_name = (TextView) findViewById(R.id.tv_name);
    tv_namePin = (TextView) findViewById(R.id.tv_namePin);
    tv_runningApp = (TextView) findViewById(R.id.tv_runningApp);

    iv_name = (ImageView) findViewById(R.id.iv_name);
    iv_zjhm = (ImageView) findViewById(R.id.iv_zjhm);
    iv_sex = (ImageView) findViewById(R.id.iv_sex);
    iv_birth = (ImageView) findViewById(R.id.iv_birth);
    iv_gj = (ImageView) findViewById(R.id.iv_gj);

    tv_contact_status = (TextView) findViewById(R.id.tv_emergency_contact_status);


    // Every row listed here sends its taps to onClick, which picks the action by view id.
    runningApp_layout.setOnClickListener(this);// 跑步app
    nichen_layout.setOnClickListener(this);// 昵称
    sex_layout.setOnClickListener(this);// 性别
    phone_layout.setOnClickListener(this);// 手机号
    email_layout.setOnClickListener(this);// 邮箱
    zjhm_layout.setOnClickListener(this);// 证件号码
    gj_layout.setOnClickListener(this);// 国籍
    diqubh_layout.setOnClickListener(this);// 地区
    diquqc_layout.setOnClickListener(this);// 地区
    juzhu_layout.setOnClickListener(this);// 居住
    birth_layout.setOnClickListener(this);// 生日
    name_layout.setOnClickListener(this);// 姓名
    namePin_layout.setOnClickListener(this);// 姓名全拼
    head_layout.setOnClickListener(this);// 头像


    tv_mrd = (TextView) findViewById(R.id.tv_mrd);
    tv_mrd_km = (TextView) findViewById(R.id.tv_mrd_km);
    tv_wrn_sequence = (TextView) findViewById(R.id.tv_wrn_sequence);

    pcc_layout = (RelativeLayout) findViewById(R.id.pcc_layout);
    stb_layout = (RelativeLayout) findViewById(R.id.stb_layout);
    tv_stb = (TextView) findViewById(R.id.tv_stb);

    tv_pcc = (TextView) findViewById(R.id.tv_pcc);

    education_layout = (RelativeLayout) findViewById(R.id.education_layout);
    education_layout.setOnClickListener(this);

    profession_layout = (RelativeLayout) findViewById(R.id.profession_layout);
    profession_layout.setOnClickListener(this);

    JobType_layout = (RelativeLayout) findViewById(R.id.JobType_layout);
    JobType_layout.setOnClickListener(this);

    annualincome_layout = (RelativeLayout) findViewById(R.id.annualincome_layout);
    annualincome_layout.setOnClickListener(this);

    blood_layout = (RelativeLayout) findViewById(R.id.blood_layout);
    blood_layout.setOnClickListener(this);

    tv_education = (TextView) findViewById(R.id.tv_education);
    tv_profession = (TextView) findViewById(R.id.tv_profession);
    tv_JobType = (TextView) findViewById(R.id.tv_JobType);
    tv_annualincome = (TextView) findViewById(R.id.tv_annualincome);
    tv_blood = (TextView) findViewById(R.id.tv_blood);
    tv_yrn = (TextView) findViewById(R.id.tv_yrn);
    tv_wrn = (TextView) findViewById(R.id.tv_wrn);
    tv_wmd = (TextView) findViewById(R.id.tv_wmd);
    tv_wmp = (TextView) findViewById(R.id.tv_wmp);
    tv_hmd = (TextView) findViewById(R.id.tv_hmd);
    tv_hmp = (TextView) findViewById(R.id.tv_hmp);
    tv_rsb = (TextView) findViewById(R.id.tv_rsb);
    tv_rcb = (TextView) findViewById(R.id.tv_rcb);
    tv_rwb = (TextView) findViewById(R.id.tv_rwb);
    tv_ldb = (TextView) findViewById(R.id.tv_ldb);

    rsb_layout = (RelativeLayout) findViewById(R.id.rsb_layout);
    rcb_layout = (RelativeLayout) findViewById(R.id.rcb_layout);
    rwb_layout = (RelativeLayout) findViewById(R.id.rwb_layout);
    ldb_layout = (RelativeLayout) findViewById(R.id.ldb_layout);
    mrd_layout = (RelativeLayout) findViewById(R.id.mrd_layout);
    yrn_layout = (RelativeLayout) findViewById(R.id.yrn_layout);
    wrn_layout = (RelativeLayout) findViewById(R.id.wrn_layout);
    wmd_layout = (RelativeLayout) findViewById(R.id.wmd_layout);
    wmp_layout = (RelativeLayout) findViewById(R.id.wmp_layout);
    hmd_layout = (RelativeLayout) findViewById(R.id.hmd_layout);
    hmp_layout = (RelativeLayout) findViewById(R.id.hmp_layout);
    pcc_layout.setOnClickListener(this);
    stb_layout.setOnClickListener(this);
    yrn_layout.setOnClickListener(this);
    wrn_layout.setOnClickListener(this);
    wmd_layout.setOnClickListener(this);
    wmp_layout.setOnClickListener(this);
    hmd_layout.setOnClickListener(this);
    hmp_layout.setOnClickListener(this);
    rsb_layout.setOnClickListener(this);
    rcb_layout.setOnClickListener(this);
    rwb_layout.setOnClickListener(this);
    ldb_layout.setOnClickListener(this);
    mrd_layout.setOnClickListener(this);

    nike_layout = (RelativeLayout) findViewById(R.id.nike_layout);
    nike_view = findViewById(R.id.nike_view);


    nike_layout.setOnClickListener(this);

    // Indicator icons on the first-time-only rows are hidden once the value exists, matching the
    // gates in onClick.
    if (user.getName().length() != 0) {
      iv_name.setVisibility(View.GONE);
    }
    if (user.getNationality().length() != 0) {
      iv_gj.setVisibility(View.GONE);
    }
    if (user.getGender() != -1) {
      iv_sex.setVisibility(View.GONE);
    }
    if (user.getIdCard().length() != 0) {
      iv_zjhm.setVisibility(View.GONE);
    }
    if (user.getBirth().length() != 0) {

      iv_birth.setVisibility(View.GONE);

    }
    // These loaders must finish before Showinfo, since it searches the value arrays to turn codes
    // into labels.
    getblood();
    getEducations();
    getprofession();
    getphysicalCondition();
    getyearlySalaries();
    getindustry();
    getyearsRunning();
  }

  /**
   * Reads the cached blood array, whose objects hold text and value, and fills the label and code
   * arrays in the same order. Example: [{"text":"A","value":1}] gives bloods ["A"] and bloodsValue
   * [1]. A missing cache leaves both arrays null; a JSON error is printed and leaves them as they
   * were.
   */
  public void getblood() {
    String storage = Tools.getArray(this, "blood");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        bloods = new String[yearList.size()];
        bloodsValue = new int[yearList.size()];
        for (int i = 0; i < bloods.length; i++) {
          bloods[i] = yearList.get(i).get("text").toString();
          // value must parse as an int, otherwise NumberFormatException escapes, since only
          // JSONException is caught.
          bloodsValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the education key, filling educations and educationsValue in matching order.
   */
  public void getEducations() {
    String storage = Tools.getArray(this, "education");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        educations = new String[yearList.size()];
        educationsValue = new int[yearList.size()];
        for (int i = 0; i < educations.length; i++) {
          educations[i] = yearList.get(i).get("text").toString();
          educationsValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the profession key, filling professions and professionsValue.
   */
  public void getprofession() {
    String storage = Tools.getArray(this, "profession");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        professions = new String[yearList.size()];
        professionsValue = new int[yearList.size()];
        for (int i = 0; i < professions.length; i++) {
          professions[i] = yearList.get(i).get("text").toString();
          professionsValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the physicalCondition key, filling the pair used by the condition dialog.
   */
  public void getphysicalCondition() {
    String storage = Tools.getArray(this, "physicalCondition");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        physicalConditions = new String[yearList.size()];
        physicalConditionsValue = new int[yearList.size()];
        for (int i = 0; i < physicalConditions.length; i++) {
          physicalConditions[i] = yearList.get(i).get("text").toString();
          physicalConditionsValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the yearsForRunning key, filling yearsRunnings and yearsRunningsValue.
   */
  public void getyearsRunning() {
    String storage = Tools.getArray(this, "yearsForRunning");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        yearsRunnings = new String[yearList.size()];
        yearsRunningsValue = new int[yearList.size()];
        for (int i = 0; i < yearsRunnings.length; i++) {
          yearsRunnings[i] = yearList.get(i).get("text").toString();
          yearsRunningsValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the yearlySalaries key, filling yearlySalarie and yearlySalarieValue.
   */
  public void getyearlySalaries() {
    String storage = Tools.getArray(this, "yearlySalaries");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        yearlySalarie = new String[yearList.size()];
        yearlySalarieValue = new int[yearList.size()];
        for (int i = 0; i < yearlySalarie.length; i++) {
          yearlySalarie[i] = yearList.get(i).get("text").toString();
          yearlySalarieValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pattern for the industry key, filling industrys and industrysValue for the job type row.
   */
  public void getindustry() {
    String storage = Tools.getArray(this, "industry");
    if (storage != null) {
      try {
        JSONArray Array = new JSONArray(storage);
        JSONObject jsonObject;
        List<Map<String, Object>> yearList = new ArrayList<Map<String, Object>>();
        Map<String, Object> ItemMap;
        for (int i = 0; i < Array.length(); i++) {
          jsonObject = Array.getJSONObject(i);
          ItemMap = new HashMap<String, Object>();
          ItemMap = Tools.getMap(jsonObject.toString());
          yearList.add(ItemMap);
        }
        industrys = new String[yearList.size()];
        industrysValue = new int[yearList.size()];
        for (int i = 0; i < industrys.length; i++) {
          industrys[i] = yearList.get(i).get("text").toString();
          industrysValue[i] = Integer.parseInt(yearList.get(i).get("value").toString());
        }
        yearList.clear();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
