/*
 * A grid adapter for maps holding picPath and title. Every icon is forced to a square of
 * screenWidth / 8 pixels, and its image is loaded through BitmapUtils.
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
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * 首页宫格：图标（picPath）和名称（title）
 */
public class HomgpageGridViewAdapter extends BaseAdapter {
	private Context ctx;
	private List<Map<String, Object>> list;
	/**
	 * Icon side in pixels; for example, a width of 1080 gives 135.
	 */
	private int iconSize;
	private BitmapUtils bitmapUtils;

	public HomgpageGridViewAdapter(Context ctx, List<Map<String, Object>> list, int screenWidth) {
		this.ctx = ctx;
		this.list = list;
		// 四列宫格，图标占列宽的一半
		this.iconSize = screenWidth / 8;
		bitmapUtils = new BitmapUtils(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.homepage_gridview_item, null);
		}
		ImageView iv_item = (ImageView) convertView.findViewById(R.id.iv_item);
		// The layout params from the inflated item are changed in place on every bind, so recycled
		// cells keep the same size.
		iv_item.getLayoutParams().width = iconSize;
		iv_item.getLayoutParams().height = iconSize;
		bitmapUtils.display(iv_item, list.get(position).get("picPath").toString());
		TextView tv_item = (TextView) convertView.findViewById(R.id.tv_item);
		tv_item.setText(list.get(position).get("title").toString());
		return convertView;
	}
}
