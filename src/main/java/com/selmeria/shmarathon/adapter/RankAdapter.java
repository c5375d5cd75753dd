/*
 * Fills a leaderboard list: each row shows one member's avatar, place, nickname, region, gender
 * and distance, read from one map per row. The avatar loads through BitmapUtils, set up once in
 * the constructor with the same placeholder for loading and for failure. The type given at
 * construction picks the label for the period the distance covers. Rows reuse their inflated views
 * through a holder kept in the view's tag.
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
import com.selmeria.shmarathon.extend.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * 排行榜adapter
 */
public class RankAdapter extends BaseAdapter {
	private Context ctx;
	private List<Map<String, Object>> list;
	/**
	 * Period of the distance figure: 1 is today, 2 this week, 3 this month. getView reads it for
	 * every row.
	 */
	private int type;
	private BitmapUtils bitmapUtils;

	public RankAdapter(Context ctx,List<Map<String, Object>> list,int type){
		this.list = list;
		this.ctx = ctx;
		this.type = type;
		bitmapUtils = new BitmapUtils(ctx);
		bitmapUtils.configDefaultLoadingImage(R.drawable.rank_default_img);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.rank_default_img);
	}

	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.rank_list_item, null);
			holder = new ViewHolder();
			holder.image = (CircleImageView) convertView
					.findViewById(R.id.image);
			holder.img_rank = (ImageView) convertView
					.findViewById(R.id.img_place);
			holder.rank_place = (TextView) convertView
					.findViewById(R.id.tv_place);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			
			holder.gender = (ImageView) convertView
					.findViewById(R.id.img_gender);
			
			
			holder.area = (TextView) convertView
					.findViewById(R.id.tv_area);
			holder.length = (TextView) convertView
					.findViewById(R.id.tv_length);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Called for every row, recycled or not, so a reused view is given the avatar of its new
		// position.
		bitmapUtils.display(holder.image, list.get(position).get("avatorUrl").toString());
		
		// The "rank" value must parse as an int, or parseInt throws. Places 1 to 3 show a place
		// image and hide the number. Any other value, for example 7, hides the image and shows the
		// text "7". Each branch sets both visibilities because a recycled view may come from the
		// other case.
		int rankPlace = Integer.parseInt(list.get(position).get("rank")
				.toString());
		switch (rankPlace) {
		case 1:
			holder.img_rank.setImageResource(R.drawable.place_1);
			holder.img_rank.setVisibility(View.VISIBLE);
			holder.rank_place.setVisibility(View.INVISIBLE);
			break;
		case 2:
			holder.img_rank.setImageResource(R.drawable.place_2);
			holder.img_rank.setVisibility(View.VISIBLE);
			holder.rank_place.setVisibility(View.INVISIBLE);
			break;
		case 3:
			holder.img_rank.setImageResource(R.drawable.place_3);
			holder.img_rank.setVisibility(View.VISIBLE);
			holder.rank_place.setVisibility(View.INVISIBLE);
			break;
		default:
			holder.img_rank.setVisibility(View.INVISIBLE);
			holder.rank_place.setVisibility(View.VISIBLE);
			holder.rank_place.setText(rankPlace+"");
			break;
		}
		String nicknameStr = list.get(position).get("nickname").toString();
		// A value whose text is "null", in any casing, is shown as an empty nickname.
		if(nicknameStr == null || nicknameStr.equalsIgnoreCase("null"))
			nicknameStr = "";
		holder.nickname.setText(nicknameStr);
		
		String areaStr = list.get(position).get("area").toString();
		if(areaStr == null || areaStr.equalsIgnoreCase("null"))
			areaStr = "";
		// The area gets the same treatment as the nickname. An empty area still shows the prefix,
		// giving just "来自".
		holder.area.setText("来自"+areaStr);
		
		// Only the exact text "2" selects the female icon; any other value shows the male icon.
		if(list.get(position).get("gender").toString().equals("2"))
			holder.gender.setImageResource(R.drawable.user_info_female);
		else
			holder.gender.setImageResource(R.drawable.user_info_male);
		// 1: day, 2: week, 3: month
		if(type == 1)
			holder.length.setText("今日里程："+list.get(position).get("total_length").toString()+"公里");
		else if(type == 2)
			holder.length.setText("本周里程："+list.get(position).get("total_length").toString()+"公里");
		else if(type == 3)
			holder.length.setText("本月里程："+list.get(position).get("total_length").toString()+"公里");
		return convertView;
	}
	
	/**
	 * Static, so holders keep no reference to the adapter. One is made per inflated row and found
	 * again through the view tag.
	 */
	private static class ViewHolder {
		CircleImageView image;
		ImageView img_rank;
		TextView rank_place;
		TextView nickname;
		ImageView gender;
		TextView area;
		TextView length;
	}
}
