/*
 * An adapter over maps holding "Key" and "name" that expects equal keys to be next to each other.
 * The constructor maps each key to its first position and gives that map to the
 * QuickAlphabeticBar. getView shows the letter header only on the first row of each run.
 */
package com.selmeria.shmarathon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.widget.QuickAlphabeticBar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按首字母分组的列表（城市、国籍）：每组第一项上方显示首字母，并把字母的位置交给字母索引条
 */
public class CityListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public CityListAdapter(Context context, List<Map<String, Object>> list, QuickAlphabeticBar alphabeticBar) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		// A LinkedHashMap keeps keys in list order, and a repeated key keeps its first index; for
		// example, keys A, A, B give {A=0, B=2}.
		Map<String, Integer> alphaIndexer = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i).get("Key").toString();
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndexer);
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
			convertView = inflater.inflate(R.layout.nationality_list_item, parent, false);
		}
		TextView alpha = (TextView) convertView.findViewById(R.id.alpha);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		String key = list.get(position).get("Key").toString();
		// A row is first when its key differs from the previous row's key; visibility is set on
		// every call because recycled rows keep their old state.
		boolean first = position == 0 || !key.equals(list.get(position - 1).get("Key").toString());
		alpha.setVisibility(first ? View.VISIBLE : View.GONE);
		alpha.setText(key);
		name.setText(list.get(position).get("name").toString());
		return convertView;
	}
}
