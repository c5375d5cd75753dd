/*
 * Lists four fixed race categories and opens DrawResultActivity for the tapped one. The
 * constructor creates listInfo, initListInfo fills it with maps keyed picPath, Item and Status
 * before the adapter is built in onCreate, and the click handler reads Status from the same list
 * by position to choose the Result flag, sent along with fixed date and deadline extras.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selmeria.shmarathon.adapter.SelectItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SelectItemActivity extends SwipeBackActivity {
	
	private SwipeBackLayout mSwipeBackLayout;
	private ListView listview;
	/**
	 * Each row map holds a drawable id under picPath, display text under Item and a Status string;
	 * list order matches the ListView positions.
	 */
	private List<Map<String, Object>> listInfo;
	private SelectItemAdapter adapter;
	
	
	public SelectItemActivity(){
		listInfo = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.select_layout);
	    
	    ImageView backImg = (ImageView) findViewById(R.id.btn_back);
	    listview = (ListView)findViewById(R.id.listview);
	    
	    // Must run before the adapter is created, since the adapter receives this list as its
	    // data.
	    initListInfo();
	    adapter = new SelectItemAdapter(this, listInfo);   
	    listview.setAdapter(adapter);
	    
	    mSwipeBackLayout = getSwipeBackLayout();
		// Only a left-edge swipe closes the page, with a transparent scrim behind it.
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
	    backImg.setOnClickListener(new View.OnClickListener() {  
	        @Override
	        public void onClick(View v) {
				scrollToFinishActivity();
	        }  
	    });
	    
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 1 when the item still has places left (empty status), 0 otherwise
				int result = (listInfo.get(position).get("Status").equals(""))?1:0;
				Intent intent = new Intent(SelectItemActivity.this, DrawResultActivity.class);
				Log.d("Result", ""+result);
				intent.putExtra("Result", result);
				// Date and deadline are fixed strings, the same for every item.
				intent.putExtra("Date", "2015年5月1日");
				intent.putExtra("Deadline", "4月15日12时");
				startActivity(intent);
			}
	    });
	}
	
	/**
	 * The three arrays are read in parallel by index, and the loop bound is item.length, so a
	 * shorter picId or status array would throw. Only the fourth entry has a non-empty status, so
	 * tapping it sends Result 0 and the other three send 1.
	 */
	private void initListInfo(){
		int[] picId = {R.drawable.running_28, R.drawable.running_28, R.drawable.running_28, R.drawable.running_28};
		String[] item = {"全程马拉松", "半程马拉松", "10公里跑", "健身跑"};
		String[] status = {"", "", "", "报名已满"};
		
		for(int i=0; i<item.length; i++){
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put("picPath", picId[i]);
			temp.put("Item", item[i]);
			temp.put("Status", status[i]);
			listInfo.add(temp);
		}
	}
	
	/**
	 * Back closes through the swipe-back layout's scroll-out instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
}
