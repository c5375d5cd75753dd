/*
 * Turns each points-history map into a points_list_item row, caching the three TextViews in a
 * ViewHolder stored as the row's tag so recycled rows skip findViewById. A null list shows as an
 * empty list.
 */
package com.selmeria.shmarathon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

import java.util.List;
import java.util.Map;

/**
 * 积分历史列表：每行是积分来源、日期和获得的积分
 */
public class PointsListAdapter extends BaseAdapter {
	private Context ctx;
	private List<Map<String, Object>> list;

	public PointsListAdapter(Context ctx, List<Map<String, Object>> list) {
		this.ctx = ctx;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.points_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.points = (TextView) convertView.findViewById(R.id.integrate_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every map needs non-null title, date and points values; a missing key makes toString
		// throw and the row fails to bind.
		Map<String, Object> map = list.get(position);
		holder.title.setText(map.get("title").toString());
		holder.date.setText(map.get("date").toString());
		holder.points.setText(map.get("points").toString());
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView date;
		TextView points;
	}
}
