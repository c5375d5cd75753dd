/*
 * Backs a list of race facilities: each row is one map from the given list, whose "type" value
 * picks an icon and whose "itemName" value becomes the label. Rows reuse inflated views through a
 * holder stored in the view's tag, so the id lookups happen once per inflated view.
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
 * 比赛配套设施列表
 */

public class RaceServiceAdapter extends BaseAdapter {
	private Context mContext = null;
	List<Map<String, Object>> listInfo = null;

	public RaceServiceAdapter(Context context,List<Map<String, Object>> listInfo){
		this.mContext = context;
		this.listInfo = listInfo;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks getView for no rows.
		return listInfo==null?0:listInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return listInfo==null?null:listInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.race_service_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.item = (TextView) convertView.findViewById(R.id.tv_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each map must hold "type" and "itemName", or toString throws. Matching is exact and
		// case-sensitive, so any other value, such as "Map", falls through to the route icon, the
		// same one "map" gets.
		String temp = listInfo.get(position).get("type").toString();
		if(temp.equals("map"))
			holder.image.setImageResource(R.drawable.route);
		else if(temp.equals("package"))
			holder.image.setImageResource(R.drawable.package_point);
		else if(temp.equals("start"))
			holder.image.setImageResource(R.drawable.start_point);
		else if(temp.equals("stop"))
			holder.image.setImageResource(R.drawable.end_point);
		else if(temp.equals("storageCard"))
			holder.image.setImageResource(R.drawable.storgecard);
		else
			holder.image.setImageResource(R.drawable.route);
			
		holder.item.setText(listInfo.get(position).get("itemName").toString());
		
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView item;
	}

}
