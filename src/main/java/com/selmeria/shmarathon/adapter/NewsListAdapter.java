/*
 * Reuses the parent's row binding with the news_item layout and adds the date text.
 */
package com.selmeria.shmarathon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

import java.util.List;
import java.util.Map;

/**
 * 新闻列表：精彩推荐的行内容，另加发布日期（date）
 */
public class NewsListAdapter extends HomepageListViewAdapter {
	private List<Map<String, Object>> list;

	public NewsListAdapter(Context ctx, List<Map<String, Object>> list) {
		super(ctx, list);
		this.list = list;
		// Set after super so the first getView inflates news_item, which must also contain
		// iv_news, tv_newstitle and tv_content.
		layout = R.layout.news_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent binds the image, title and digest before the date is added.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.tv_date)).setText(list.get(position).get("date").toString());
		return view;
	}
}
