/*
 * A profile-completion form that binds a back button, a sex radio group, text inputs and five
 * spinners whose choices come from string-array resources. init must run before onCreate attaches
 * the listeners, because the view fields are null until then. The only state the listeners keep is
 * usex, switched between "男" and "女" by the radio group. Back, either the image or the system key,
 * closes the screen with the swipe animation.
 */
package com.selmeria.shmarathon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 完整信息页面
 */
public class PerfectInforActivity extends SwipeBackActivity{
	private SwipeBackLayout mSwipeBackLayout;
	private ImageView per_back;          //返回按钮
	private RadioGroup sex;
	private RadioButton male,female;
	private EditText et_user;     //输入姓名
	private EditText et_region;   //输入籍贯
	private EditText et_Dateofbirth;   //输入出生年月
	private EditText et_address;  //输入通信地址
	private Spinner       et_education; //选择教育程度
	private Spinner       et_profession;//选择职位
	private Spinner       et_JobType;   //选择工作类别
	private Spinner       et_annualincome;//选择年收入
	private Spinner       et_IDType;   //选择证件类型
	private EditText et_ID;       //输入证件号码
	private EditText et_phone;    //输入联系电话
	private EditText et_zipcode;  //输入邮编
	private EditText et_email;    //输入邮件
	private EditText et_yrn;
	private EditText et_wrn;
	private EditText et_wmd;
	private EditText et_wmp;
	private EditText et_hmd;
	private EditText et_hmp;
	private EditText et_jmn;
	private EditText et_rsb;
	private EditText et_rcb;
	private EditText et_rwb;
	private EditText et_ldb;
	
	/**
	 * Starts as "男" and changes only when the radio group reports a new checked id.
	 */
	private String usex="男";
	
	/**
	 * Reused for each spinner; every spinner keeps its own adapter, so reassigning this field
	 * leaves earlier spinners unchanged, and it ends up holding the ID-type adapter.
	 */
	private ArrayAdapter<CharSequence> arrayAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perfectinfor_layout);
		init();
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		per_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
		sex.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids are compared against the two buttons; any other checked id, such as -1 when
				// the selection is cleared, leaves usex unchanged.
				if(male.getId()==checkedId){
					usex="男";
				}else if(female.getId()==checkedId){
					usex="女";
				}
			}
		});
		
		et_IDType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}

		
		});
		et_education.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		et_profession.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		et_JobType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		et_annualincome.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
	}
/**
 * 初始化各种控件
 */
	private void init() {
		// Each findViewById cast assumes perfectinfor_layout holds a view of that type under the
		// id; a missing id gives null and fails later when a listener is set.
		per_back=(ImageView) findViewById(R.id.per_back);
		
		sex=(RadioGroup) findViewById(R.id.sex);
		male=(RadioButton) findViewById(R.id.male);
		female=(RadioButton) findViewById(R.id.female);
		et_user=(EditText) findViewById(R.id.et_user);          //输入姓名
		et_region=(EditText) findViewById(R.id.et_region);   //输入籍贯
		et_Dateofbirth=(EditText) findViewById(R.id.et_Dateofbirth);   //输入出生年月
		et_address=(EditText) findViewById(R.id.et_address);  //输入通信地址
		et_education=(Spinner) findViewById(R.id.et_education);
		// createFromResource builds a list from the arr_education string array, shown with the
		// platform's simple_spinner_item row layout.
		arrayAdapter = ArrayAdapter.createFromResource(this, R.array.arr_education,
                android.R.layout.simple_spinner_item);
		et_education.setAdapter(arrayAdapter);
		et_profession=(Spinner) findViewById(R.id.et_profession);//选择职位
		arrayAdapter = ArrayAdapter.createFromResource(this, R.array.arr_profession,
                android.R.layout.simple_spinner_item);
		et_profession.setAdapter(arrayAdapter);
		et_JobType=(Spinner) findViewById(R.id.et_JobType);
		arrayAdapter = ArrayAdapter.createFromResource(this, R.array.arr_JobType,
                android.R.layout.simple_spinner_item);
		et_JobType.setAdapter(arrayAdapter);
		et_annualincome=(Spinner) findViewById(R.id.et_annualincome);
		arrayAdapter = ArrayAdapter.createFromResource(this, R.array.arr_annualincome,
                android.R.layout.simple_spinner_item);
		et_annualincome.setAdapter(arrayAdapter);
		et_IDType=(Spinner) findViewById(R.id.et_IDType);
		// The ID-type choices come from the array named type, not one prefixed with arr_ like the
		// other four.
		arrayAdapter = ArrayAdapter.createFromResource(this, R.array.type,
                android.R.layout.simple_spinner_item);
		et_IDType.setAdapter(arrayAdapter);
		et_ID=(EditText) findViewById(R.id.et_ID);
		et_phone=(EditText) findViewById(R.id.et_phone);
		et_zipcode=(EditText) findViewById(R.id.et_zipcode);
		et_email=(EditText) findViewById(R.id.et_email);
		et_yrn=(EditText) findViewById(R.id.et_yrn);
		et_wrn=(EditText) findViewById(R.id.et_wrn);
		et_wmd=(EditText) findViewById(R.id.et_wmd);
		et_wmp=(EditText) findViewById(R.id.et_wmp);
		et_hmd=(EditText) findViewById(R.id.et_hmd);
		et_hmp=(EditText) findViewById(R.id.et_hmp);
		et_jmn=(EditText) findViewById(R.id.et_jmn);
		et_rsb=(EditText) findViewById(R.id.et_rsb);
		et_rcb=(EditText) findViewById(R.id.et_rcb);
		et_rwb=(EditText) findViewById(R.id.et_rwb);
		et_ldb=(EditText) findViewById(R.id.et_ldb);
	}

	@Override
	public void onBackPressed(){
		// Overrides the default finish so the system back key uses the same swipe-out animation as
		// the back image.
		scrollToFinishActivity();
	}
}
