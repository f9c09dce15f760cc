/*
 * Builds a list of customer service topics from a string array resource, all with the same icon,
 * and opens the detail screen for the tapped topic with its index and title.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralberen.tiexincha.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactCustomServiceActivity extends ToolbarActivity {

	/**
	 * Rows keyed "ItemImage" and "ItemTitle", matching the keys given to the SimpleAdapter, which
	 * reads this list directly.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	private void init() {
		String[] custom_service_titles = getResources().getStringArray(R.array.custom_service_titles);
		// Cleared first, so calling init again does not duplicate rows.
		data.clear();
		for(int i = 0; i < custom_service_titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.wh2);
			map.put("ItemTitle", custom_service_titles[i]);
			data.add(map);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_custom_service);
		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.monry_contact);
		init();
		ListView listView = (ListView) findViewById(R.id.list);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.contact_custom_service_items_layout, new String[] {
						"ItemImage", "ItemTitle" }, new int[] { R.id.icon,
						R.id.title });
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(userselect);
	}
	
	/**
	 * Positions follow the resource array order, so tapping the third row passes serviceNum 2 and
	 * the third title.
	 */
	AdapterView.OnItemClickListener userselect = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			intent.setClassName(getPackageName(), ContactCustomServiceDetailActivity.class.getName());
			intent.putExtra("serviceNum", position);
			intent.putExtra("serviceTitle", (String)data.get(position).get("ItemTitle"));
			startActivity(intent);
		}
	};
}
