/*
 * An adapter for maps holding imgUrl, title and digest. It inflates whatever layout the field
 * names, which subclasses may change, and loads the image asynchronously through BitmapUtils,
 * showing default_news while loading and on failure.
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
 * 精彩推荐列表：图片（imgUrl）、标题（title）、摘要（digest）
 */
public class HomepageListViewAdapter extends BaseAdapter {
	private Context ctx;
	private List<Map<String, Object>> list;
	private BitmapUtils bitmapUtils;
	/**
	 * Protected so a subclass constructor can change it before the first getView; inflation uses
	 * the current value.
	 */
	protected int layout = R.layout.homepage_listview_item;

	public HomepageListViewAdapter(Context ctx, List<Map<String, Object>> list) {
		this.ctx = ctx;
		this.list = list;
		bitmapUtils = new BitmapUtils(ctx);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_news);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_news);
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
		// A recycled row is rebound in full, with every field set on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(layout, null);
		}
		Map<String, Object> item = list.get(position);
		bitmapUtils.display((ImageView) convertView.findViewById(R.id.iv_news), item.get("imgUrl").toString());
		((TextView) convertView.findViewById(R.id.tv_newstitle)).setText(item.get("title").toString());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(item.get("digest").toString());
		return convertView;
	}
}
