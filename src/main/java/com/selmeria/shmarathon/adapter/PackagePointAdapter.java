/*
 * Keeps RaceServiceAdapter's row and replaces its icon. A type of exactly "outdoor" gets the
 * outdoor drawable, and every other value gets the indoor one.
 */
package com.selmeria.shmarathon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmeria.shmarathon.R;

import java.util.List;
import java.util.Map;

/**
 * 领取装备的导航列表（室外、室内）：比赛配套设施列表的行，图标按室外、室内区分
 */
public class PackagePointAdapter extends RaceServiceAdapter {

	public PackagePointAdapter(Context context, List<Map<String, Object>> listInfo) {
		super(context, listInfo);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		// The comparison is exact and case-sensitive, and a row without a type throws a
		// NullPointerException on toString.
		if (listInfo.get(position).get("type").toString().equals("outdoor"))
			image.setImageResource(R.drawable.outdoor);
		else
			image.setImageResource(R.drawable.indoor);
		return view;
	}
}
