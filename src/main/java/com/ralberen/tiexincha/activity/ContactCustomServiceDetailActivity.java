/*
 * Shows the title and a bundled HTML page for one customer service topic, chosen by the serviceNum
 * extra.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;

public class ContactCustomServiceDetailActivity extends ToolbarActivity {

	private void loadUrl(int position) {
		WebView view = (WebView) findViewById(R.id.detail_info);
		// The file name is built from the index, e.g. position 3 loads
		// custom_service_detail_3.html from the assets folder.
		view.loadUrl("file:///android_asset/custom_service_detail_" + position + ".html");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_custom_service_detail);
		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.monry_contact);
		// A missing extra defaults to 0, which loads the first topic's page.
		int serviceNum = getIntent().getIntExtra("serviceNum", 0);
		String serviceTitle = getIntent().getStringExtra("serviceTitle");
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(serviceTitle);
		loadUrl(serviceNum);
	}
}
