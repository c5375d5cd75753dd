/*
 * Shows the registration items as select_item rows, looking up the icon, name and status views on
 * every bind instead of caching them. The list must be non-null, since getCount reads its size
 * directly.
 */
package com.selmeria.shmarathon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

import java.util.List;
import java.util.Map;

/**
 * 报名项目列表：图标、项目名称和报名状态
 */
public class SelectItemAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> listInfo;

	public SelectItemAdapter(Context context, List<Map<String, Object>> listInfo) {
		this.mContext = context;
		this.listInfo = listInfo;
	}

	@Override
	public int getCount() {
		return listInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return listInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.select_item, null);
		}
		// picPath must be an Integer drawable resource id and Item and Status must be non-null, or
		// the cast or toString throws.
		Map<String, Object> item = listInfo.get(position);
		((ImageView) convertView.findViewById(R.id.iv_item)).setImageResource((Integer) item.get("picPath"));
		((TextView) convertView.findViewById(R.id.tv_item)).setText(item.get("Item").toString());
		((TextView) convertView.findViewById(R.id.tv_status)).setText(item.get("Status").toString());
		return convertView;
	}
}
