/*
 * Binds one row per competition map into points_apply_list_item, with the status label, arrow and
 * result line decided by the adapter-wide status and showArrow rather than by each row. getView
 * reuses inflated rows through ViewHolder tags, so each bind resets every view it may have changed
 * on an earlier row. status must be 0, 1 or 2 because it indexes STATUS directly.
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
 * 其他赛事积分申请列表。status 0 可申请，1 审核中，2 已完成；showArrow 为 true 的列表可点击进入申请
 */
public class PointsApplyListAdapter extends BaseAdapter {
	/**
	 * Indexed by status: 0, 1 and 2 map to these three strings in this order, and any other value
	 * throws when a row is bound.
	 */
	private static final int[] STATUS = { R.string.apply_available, R.string.apply_waiting, R.string.apply_finish };
	private Context ctx;
	private List<Map<String, Object>> list;
	private int status;
	private boolean showArrow;

	public PointsApplyListAdapter(Context ctx, List<Map<String, Object>> list, int status, boolean showArrow) {
		this.ctx = ctx;
		this.list = list;
		this.status = status;
		this.showArrow = showArrow;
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
			convertView = LayoutInflater.from(ctx).inflate(R.layout.points_apply_list_item, null);
			holder = new ViewHolder();
			holder.race = (TextView) convertView.findViewById(R.id.title_race_tv);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.result = (TextView) convertView.findViewById(R.id.tv_result);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each map must hold non-null competitionName and competitionDate values, since toString
		// is called on both.
		Map<String, Object> map = list.get(position);
		holder.race.setText(map.get("competitionName").toString());
		holder.date.setText(map.get("competitionDate").toString());
		holder.status.setText(STATUS[status]);
		holder.arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
		// 已提交的申请显示参赛号和成绩
		if (status == 0) {
			holder.result.setVisibility(View.GONE);
		} else {
			// The two values fill the placeholders of msg_apply_detail in order; visibility is set
			// in both branches because a recycled row may arrive with the result line hidden or
			// shown.
			holder.result.setText(ctx.getString(R.string.msg_apply_detail, map.get("competitionNumber"), map.get("score")));
			holder.result.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView race;
		TextView date;
		TextView status;
		TextView result;
		ImageView arrow;
	}
}
