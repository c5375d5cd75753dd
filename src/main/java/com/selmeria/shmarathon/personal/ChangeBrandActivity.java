/*
 * Lets the user tick several brands from the configured list and returns them. onCreate filters
 * the stored brand array by the type extra, builds a multiple-choice list and pre-ticks the names
 * found in the content extra; the save button joins the ticked names back into a comma-separated
 * brand result. Leaving by back or the back view finishes without a result.
 */
package com.selmeria.shmarathon.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择品牌（可多选）：列表取自配置中 type 相同的品牌，返回以逗号分隔的品牌名 brand
 */
public class ChangeBrandActivity extends SwipeBackActivity {
	private List<String> brands = new ArrayList<String>();
	private ListView brand_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changebrand_layout);
		SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		((TextView) findViewById(R.id.brand_title)).setText(getIntent().getStringExtra("title"));
		// Defaults to 0 when the caller sends no type.
		int type = getIntent().getIntExtra("type", 0);
		try {
			JSONArray array = new JSONArray(Tools.getArray(this, "brand"));
			for (int i = 0; i < array.length(); i++) {
				Map<String, Object> map = Tools.getMap(array.getJSONObject(i).toString());
				// type is compared as an int parsed from the map value; a JSON error ends the loop
				// early and keeps the brands gathered so far.
				if (type == Integer.parseInt(map.get("type").toString())) {
					brands.add(map.get("text").toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		brand_list = (ListView) findViewById(R.id.brand_list);
		brand_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		brand_list.setAdapter(new ArrayAdapter<String>(this, R.layout.changebrand_item, R.id.brand_name, brands) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((CheckBox) view.findViewById(R.id.cb_brand)).setChecked(brand_list.isItemChecked(position));
				return view;
			}
		});
		// content must be present; names in it that are not among the filtered brands are ignored,
		// so they drop out of the saved result.
		for (String brand : getIntent().getStringExtra("content").split(",")) {
			if (brands.contains(brand)) {
				brand_list.setItemChecked(brands.indexOf(brand), true);
			}
		}
		// In multiple-choice mode the ListView toggles the item's checked state before calling
		// this listener, so the checkbox only mirrors the new state.
		brand_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((CheckBox) view.findViewById(R.id.cb_brand)).setChecked(brand_list.isItemChecked(position));
			}
		});
		findViewById(R.id.brand_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
		findViewById(R.id.bt_brand_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < brands.size(); i++) {
					if (brand_list.isItemChecked(i)) {
						// Checked names are joined in list order with a comma only between them:
						// brands A, B, C with A and C ticked give "A,C", and none ticked gives an
						// empty string.
						sb.append(sb.length() > 0 ? "," : "").append(brands.get(i));
					}
				}
				setResult(RESULT_OK, new Intent().putExtra("brand", sb.toString()));
				scrollToFinishActivity();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back uses the same slide-out finish as the back view and sets no result.
		scrollToFinishActivity();
	}
}
