/*
 * A drop-down popup showing two lists of BaseArea items side by side, a main list and a sub list,
 * each drawn by an ArrayAdapter over its own list field. Callers fill the lists with setMainItems
 * and setSubItems and learn of taps through a single OnMenuItemSelectedListener. The popup does
 * not link the two lists itself, so any change to the sub list after a main tap has to come from
 * the listener calling setSubItems.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.BaseArea;

import java.util.ArrayList;
import java.util.List;

public class CategoryMenuPopup extends PopupWindow {
	private Context context;
	private View rootView;

	private ListView mainMenuList;

	/**
	 * The adapter is built over this very list object, so it is cleared and refilled in place;
	 * assigning a new list here would leave the adapter showing the old items.
	 */
	private List<BaseArea> mainItems = new ArrayList<BaseArea>();
	private ArrayAdapter mainAdapter;

	private ListView subMenuList;
	private List<BaseArea> subItems = new ArrayList<BaseArea>();
	private ArrayAdapter subAdapter;

	private OnMenuItemSelectedListener onMenuItemSelectedListener;

	private AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseArea item = (BaseArea) mainAdapter.getItem(position);
			// Taps made before a listener is set are dropped without effect.
			if(onMenuItemSelectedListener != null) {
				onMenuItemSelectedListener.onMainItemSelected(item, position);
			}
		}
	};

	private AdapterView.OnItemClickListener subItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseArea item = (BaseArea) subAdapter.getItem(position);
			if(onMenuItemSelectedListener != null) {
				onMenuItemSelectedListener.onSubItemSelected(item, position);
			}
		}
	};

	public CategoryMenuPopup(Context context) {
		super(context, null, R.style.menu_pop_style);
		this.context = context;
		initView();
	}

	private void initView() {
		// Inflated with a null parent, so the layout root's own size params are not applied; the
		// width and height set below govern the popup's size.
		rootView = LayoutInflater.from(context).inflate(R.layout.multi_menu_layout, null);
		mainMenuList = (ListView) rootView.findViewById(R.id.main_menu_list);
		// An ArrayAdapter given only a layout id needs that layout's root to be a TextView, and it
		// shows each BaseArea through its toString().
		mainAdapter = new ArrayAdapter(context, R.layout.checked_menu_layout, mainItems);
		mainMenuList.setAdapter(mainAdapter);
		mainMenuList.setOnItemClickListener(mainItemClickListener);

		subMenuList = (ListView) rootView.findViewById(R.id.sub_menu_list);
		subMenuList.setBackgroundColor(Color.WHITE);
		subAdapter = new ArrayAdapter(context, R.layout.menu_item_layout, subItems);
		subMenuList.setAdapter(subAdapter);
		subMenuList.setOnItemClickListener(subItemClickListener);

		setContentView(rootView);
		// 设置宽度
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置高度
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow可获得焦点
		setFocusable(true);
		// 设置PopupWindow是否能响应点击事件
		setTouchable(true);
		// 设置PopupWindow是否能响应外部点击事件
		setOutsideTouchable(true);
	}

	public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		this.onMenuItemSelectedListener = listener;
	}

	/**
	 * Copies the caller's elements, so later edits to the caller's list do not show until this is
	 * called again; a null list throws from addAll.
	 */
	public void setMainItems(List<? extends BaseArea> items) {
		mainItems.clear();
		mainItems.addAll(items);
		mainAdapter.notifyDataSetChanged();
	}

	public void setSubItems(List<? extends BaseArea> items) {
		subItems.clear();
		subItems.addAll(items);
		subAdapter.notifyDataSetChanged();
	}

	public interface OnMenuItemSelectedListener {
		void onMainItemSelected(BaseArea item, int position);

		void onSubItemSelected(BaseArea item, int position);
	}
}
