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
 * 领取装备的导航列表（室外、室内）
 */
public class PackagePointAdapter extends BaseAdapter {
	private Context mContext = null;
	List<Map<String, Object>> listInfo = null;

	public PackagePointAdapter(Context context, List<Map<String, Object>> listInfo) {
		this.mContext = context;
		this.listInfo = listInfo;
	}

	@Override
	public int getCount() {
		return listInfo == null ? 0 : listInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return listInfo == null ? null : listInfo.get(position);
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
					R.layout.package_point_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.item = (TextView) convertView.findViewById(R.id.tv_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (listInfo.get(position).get("type").toString().equals("outdoor"))
			holder.image.setImageResource(R.drawable.outdoor);
		else
			holder.image.setImageResource(R.drawable.indoor);
		holder.item.setText(listInfo.get(position).get("itemName").toString());
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView item;
	}

}
