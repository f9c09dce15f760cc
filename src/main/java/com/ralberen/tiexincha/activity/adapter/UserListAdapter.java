/*
 * Feeds user rows to a RecyclerView: onCreateViewHolder inflates a user_info_item row into a
 * UserViewHolder that only caches the row's views. The adapter itself binds the UserInfo at each
 * position into the avatar, the name with an authentication mark, the distance and the remark. The
 * users list is set by setUsers, grown by addUsers, and read by getItemCount, bindUserView and
 * getUser. Clicking a row passes the view and its position to the ItemClickListener given to the
 * constructor.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<UserInfo> users;
	private ItemClickListener itemClickListener;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public UserListAdapter(Context context, ItemClickListener clickListener) {
		super();
		this.context = context;
		this.itemClickListener = clickListener;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getItemCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createUserHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
		bindUserView((UserViewHolder) v, position);
	}

	public void bindUserView(UserViewHolder holder, int index) {
		UserInfo u = users.get(index);
		// A null user, or one without a name, leaves the row as it was.
		if (u == null || TextUtils.isEmpty(u.userName)) {
			return;
		}

		// The default icon is set first, so a user with no avatar or no avatar path shows it
		// instead of an image left over from an earlier binding; when there is a path, the loaded
		// image replaces it.
		holder.avatar.setImageResource(R.drawable.me_icon);
		if (u.avatar != null) {
			String iconUrl = u.avatar.fullPath;
			if (!TextUtils.isEmpty(iconUrl)) {
				imageLoader.displayImage(iconUrl, holder.avatar);
			}
		}

		holder.nameView.setText(u.userName);

		// The mark is cleared for users who are not authenticated, because the row may be recycled
		// from one who was.
		if (u.authenticated) {
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
		} else {
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		holder.distanceView.setText(AppUtils.formatDistance(context, u.distance));
		holder.remarkView.setText(u.remark);
	}

	/**
	 * Any list held before is emptied and dropped before the new one is stored, so callers must
	 * not keep using the old list.
	 */
	public void setUsers(List<UserInfo> users) {
		if (this.users != null) {
			this.users.clear();
			this.users = null;
		}

		this.users = users;
	}

	/**
	 * This appends to the held list in place, so setUsers must already have stored a non-null
	 * list.
	 */
	public void addUsers(List<UserInfo> users) {
		this.users.addAll(users);
	}

	public UserViewHolder createUserHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.user_info_item, parent, false);
		return new UserViewHolder(view);
	}

	/**
	 * Positions at or past the end return null instead of throwing.
	 */
	public UserInfo getUser(int pos) {
		return (pos < users.size()) ? users.get(pos) : null;
	}

	class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView avatar;
		TextView nameView;
		TextView distanceView;
		TextView remarkView;

		public UserViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.user_icon);
			nameView = (TextView) itemView.findViewById(R.id.user_name);
			distanceView = (TextView) itemView.findViewById(R.id.distance);
			remarkView = (TextView) itemView.findViewById(R.id.user_remark);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored when no listener was given.
			if (UserListAdapter.this.itemClickListener != null) {
				UserListAdapter.this.itemClickListener.onItemClick(v, getPosition());
			}
		}
	}
}
