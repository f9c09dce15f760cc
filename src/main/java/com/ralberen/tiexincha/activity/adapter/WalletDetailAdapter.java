/*
 * Shows wallet transaction records in an AdapterView: getView either reuses a recycled row through
 * the WalletRecordViewHolder kept in its tag or inflates a new wallet_datail_item row, then binds
 * the record at that position. setRecords replaces the records and addRecords appends to them, and
 * both notify the view so it redraws.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.WalletRecord;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

public class WalletDetailAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<WalletRecord> records;

	public WalletDetailAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);

	}

	/**
	 * The given list is held by reference, and the previous list is left untouched.
	 */
	public void setRecords(List<WalletRecord> records) {
		this.records = records;
		this.notifyDataSetChanged();
	}

	/**
	 * This appends in place, so setRecords must already have stored a non-null list.
	 */
	public void addRecords(List<WalletRecord> records) {
		this.records.addAll(records);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return records != null ? records.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return 0; // Don't care
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WalletRecordViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.wallet_datail_item, parent, false);
			holder = new WalletRecordViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (WalletRecordViewHolder) convertView.getTag();
			view = convertView;
		}

		// getView is only asked for positions below getCount, which is zero while records is null,
		// so the item here is a WalletRecord.
		WalletRecord record = (WalletRecord) getItem(position);
		holder.bindRecord(record);
		return view;
	}

	public class WalletRecordViewHolder {

		private TextView type;
		private TextView date;
		private TextView amount;
		private TextView title;
		private TextView status;

		WalletRecordViewHolder(View v) {
			if (v != null) {
				type = (TextView) v.findViewById(R.id.trans_type);
				date = (TextView) v.findViewById(R.id.trans_date);
				amount = (TextView) v.findViewById(R.id.trans_amt);
				title = (TextView) v.findViewById(R.id.trans_name);
				status = (TextView) v.findViewById(R.id.trans_status);
			}
		}

		void bindRecord(WalletRecord record) {

			// AppUtils formats the amount and, using the context, the date.
			amount.setText(AppUtils.formatMoney(record.getAmount()));
			type.setText(record.getType());
			date.setText(AppUtils.formatDate(context, record.getDate()));
			title.setText(record.getName());

			// Status 0 shows its text in the text_gary color; any other status shows it in red.
			// Both branches set the color, since a recycled row may still carry the other one.
			if (record.getStatus() == 0) {
				status.setTextColor(context.getResources().getColor(
						R.color.text_gary));
			} else {
				status.setTextColor(Color.RED);
			}

			status.setText(record.getStatusText());

		}
	}

}
