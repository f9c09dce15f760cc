/*
 * Collects a shop's details in a form and copies them into a ShopInfo after checking each field.
 * bindShop fills the form from an existing ShopInfo. Image pickers and an area picker report back
 * through onActivityResult, which keeps the chosen paths, area id and coordinates in fields, while
 * time pickers keep opening and closing times as OpeningTime objects. saveShop reads those fields
 * and the views and stops at the first missing value with a toast; edit mode drops the avatar and
 * picture checks and merges images by slot instead of only appending. The views must exist, which
 * happens in onViewCreated, before bindShop or saveShop is called.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class InputShopInfoFragment extends Fragment implements View.OnClickListener {
	private EditText shopNameView;
	private TextView addressView;
	private EditText numberEdit;
	private EditText introEdit;
	private ImageView avatarView;
	private ImageView image1View;
	private ImageView image2View;
	private ImageView image3View;
	private TextView startTimeView;
	private TextView endTimeView;

	private String areaId;
	private String avatarPath;
	/**
	 * Three picture slots: index 0 to 2 back image1View to image3View and are filled by request
	 * codes 11 to 13.
	 */
	private String[] picturePaths = new String[3];

	/**
	 * Stays -1 until bindShop or the area picker sets it; saveShop copies whatever value is held.
	 */
	private double latitude = -1;
	private double longitude = -1;
	/**
	 * Set through setEditMode; it relaxes the avatar and picture checks in saveShop and changes
	 * how pictures are merged into shopImages.
	 */
	private boolean editMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_input_shop_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		shopNameView = (EditText) view.findViewById(R.id.shop_name);
		addressView = (TextView) view.findViewById(R.id.shop_address);
		introEdit = (EditText) view.findViewById(R.id.shop_introduce);
		numberEdit = (EditText) view.findViewById(R.id.shop_number);
		avatarView = (ImageView) view.findViewById(R.id.add_avatar);
		startTimeView = (TextView) view.findViewById(R.id.shop_start_opening_hours);
		startTimeView.setOnClickListener(this);
		endTimeView = (TextView) view.findViewById(R.id.shop_stop_opening_hours);
		endTimeView.setOnClickListener(this);
		image1View = (ImageView) view.findViewById(R.id.shop_image1);
		image2View = (ImageView) view.findViewById(R.id.shop_image2);
		image3View = (ImageView) view.findViewById(R.id.shop_image3);
		view.findViewById(R.id.address_layout).setOnClickListener(this);
		avatarView.setOnClickListener(this);
		image1View.setOnClickListener(this);
		image2View.setOnClickListener(this);
		image3View.setOnClickListener(this);
	}

	/**
	 * Shows one empty slot after the filled ones so another picture can be added: 0 pictures hide
	 * slots 2 and 3, 1 picture shows slot 2 only, and 2 or more show both; image1View is never
	 * touched here.
	 */
	private void updateImageVisibility(int pictureNum) {
		if (pictureNum <= 0) {
			image2View.setVisibility(View.INVISIBLE);
			image3View.setVisibility(View.INVISIBLE);
		} else if (pictureNum == 1) {
			image2View.setVisibility(View.VISIBLE);
			image3View.setVisibility(View.INVISIBLE);
		} else {
			image2View.setVisibility(View.VISIBLE);
			image3View.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true as soon as any slot holds a non-empty path, and false when all three are null
	 * or empty.
	 */
	private boolean hasPictures() {
		boolean result = false;
		for (String path : picturePaths) {
			if (!TextUtils.isEmpty(path)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * locX holds longitude and locY latitude. Only the first three shopImages are displayed and
	 * any further ones are skipped. Times come back as text and are parsed by OpeningTime, so a
	 * value not shaped like two colon-separated integers makes Scanner throw.
	 */
	public void bindShop(ShopInfo shopInfo) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!TextUtils.isEmpty(shopInfo.logoImgPath)) {
			loader.displayImage(shopInfo.logoImgPath, avatarView);
		}
		if (shopInfo.shopImages != null) {
			int picNum = shopInfo.shopImages.size();
			updateImageVisibility(picNum);
			for (int i = 0; i < picNum; i++) {
				ProductImage pi = shopInfo.shopImages.get(i);
				if (i == 0) {
					loader.displayImage(pi.fullPath, image1View);
				} else if (i == 1) {
					loader.displayImage(pi.fullPath, image2View);
				} else if (i == 2) {
					loader.displayImage(pi.fullPath, image3View);
				}
			}
		}
		shopNameView.setText(shopInfo.shopName);
		numberEdit.setText(shopInfo.phoneNo);
		addressView.setText(shopInfo.address);
		areaId = shopInfo.areaId;
		longitude = shopInfo.locX;
		latitude = shopInfo.locY;
		introEdit.setText(shopInfo.remark);
		if (shopInfo.openTime != null) {
			startTimeView.setText(shopInfo.openTime);
			openTime = new OpeningTime(shopInfo.openTime);
		}
		if (shopInfo.closeTime != null) {
			endTimeView.setText(shopInfo.closeTime);
			closeTime = new OpeningTime(shopInfo.closeTime);
		}
	}

	public void setEditMode(boolean value) {
		this.editMode = value;
	}

	/**
	 * Checks run in a fixed order: name, then avatar and pictures for new shops only, times,
	 * phone, address, area id and introduction, and the first failure shows a toast and returns
	 * false. Fields that passed are already written, so a false result can leave shopInfo partly
	 * updated.
	 */
	public boolean saveShop(ShopInfo shopInfo) {
		boolean result = false;

		String shopName = shopNameView.getEditableText().toString();
		if (TextUtils.isEmpty(shopName)) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_name);
			return result;
		}
		shopInfo.shopName = shopName;
		if (!editMode && TextUtils.isEmpty(avatarPath)) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_avatar);
			return result;
		}
		if (!editMode && !hasPictures()) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_picture);
			return result;
		}

		if (openTime == null || closeTime == null) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_open_time);
			return result;
		}
		// Times are stored zero-padded in 24-hour form, so 9 hours and 5 minutes become "09:05".
		shopInfo.openTime = openTime.format();
		shopInfo.closeTime = closeTime.format();

		String shopNum = numberEdit.getEditableText().toString();
		if (TextUtils.isEmpty(shopNum)) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_num);
			return result;
		}
		shopInfo.phoneNo = shopNum;

		if (TextUtils.isEmpty(addressView.getText())) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_address);
			return result;
		}
		shopInfo.address = addressView.getText().toString();
		// Coordinates are copied before the area id check, so they stay set even when that check
		// fails.
		shopInfo.locX = longitude;
		shopInfo.locY = latitude;
		if (TextUtils.isEmpty(areaId)) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_address);
			return result;
		}
		shopInfo.areaId = areaId;

		if (TextUtils.isEmpty(introEdit.getEditableText().toString())) {
			AppUtils.showToast(getActivity(), R.string.hint_no_shop_remark);
			return result;
		}
		shopInfo.remark = introEdit.getEditableText().toString();

		if (shopInfo.shopImages == null) {
			shopInfo.shopImages = new ArrayList<ProductImage>();
		}
		if (!editMode) {
			for (String path : picturePaths) {
				if (!TextUtils.isEmpty(path)) {
					ProductImage pi = new ProductImage();
					pi.localPath = path;
					shopInfo.shopImages.add(pi);
				}
			}
		} else {
			// Slot i replaces the existing image at index i and slots past the old count append.
			// With 2 old images and paths {null, "b", "c"}, index 0 stays as it is, index 1 gets
			// "b" and "c" is appended. i also advances on empty slots so slot and index stay
			// aligned.
			int oldPicNum = shopInfo.shopImages.size();
			int i = 0;
			for (String path : picturePaths) {
				if (!TextUtils.isEmpty(path)) {
					if (i < oldPicNum) {
						shopInfo.shopImages.get(i).updateLocalPath(path);
					} else {
						ProductImage pi = new ProductImage();
						pi.localPath = path;
						shopInfo.shopImages.add(pi);
					}
				}
				i++;
			}
		}
		// The avatar travels in the same list, added last and marked only by its requestKey
		// "logoImgId".
		if (!TextUtils.isEmpty(avatarPath)) {
			ProductImage pi = new ProductImage();
			pi.localPath = avatarPath;
			pi.requestKey = "logoImgId";
			shopInfo.shopImages.add(pi);
		}

		result = true;
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request codes from 10 on: 10 is the avatar, 11 to 13 the three pictures
		if (requestCode >= 10) {
			if (resultCode == Activity.RESULT_OK) {
				List<String> resultList = data.getStringArrayListExtra("select_result");
				Iterator<String> i = resultList.iterator();
				// step 0 is the avatar and steps 1 to 3 are picture slots. A multi-select fills
				// consecutive slots: request 11 with two paths fills slot 1 and then slot 2.
				int step = requestCode - 10;
				while (i.hasNext()) {
					String path = i.next();
					if (step == 0) {
						avatarPath = path;
					} else {
						picturePaths[step - 1] = path;
					}
					ImageView v = null;
					// Filling slot 1 or 2 reveals the next view, which keeps the same rule as
					// updateImageVisibility.
					if (step == 1) {
						image2View.setVisibility(View.VISIBLE);
						v = image1View;
					} else if (step == 2) {
						image3View.setVisibility(View.VISIBLE);
						v = image2View;
					} else if (step == 3) {
						v = image3View;
					} else if (step == 0) { // avatar
						v = avatarView;
					}
					if (v != null) {
						// The picker returns a local path, and AppUtils.toImageUri turns it into a
						// URI before the image loader displays it.
						String url = AppUtils.toImageUri(path);
						ImageLoader.getInstance().displayImage(url, v);
					}
					step++;
				}
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			String address = data.getStringExtra("address");
			areaId = data.getStringExtra("area_id");
			longitude = data.getDoubleExtra("longitude", 0);
			latitude = data.getDoubleExtra("latitude", 0);
			if (!TextUtils.isEmpty(address)) {
				addressView.setText(address);
			}
		}
	}

	/**
	 * Replaces openTime instead of changing it and shows the formatted value; saveShop later reads
	 * openTime.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			openTime = new OpeningTime(hourOfDay, minute);
			startTimeView.setText(openTime.format());
		}
	};

	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			closeTime = new OpeningTime(hourOfDay, minute);
			endTimeView.setText(closeTime.format());
		}
	};

	/**
	 * Null until a time is picked or bound, and saveShop refuses to save while either one is null.
	 */
	private OpeningTime openTime;
	private OpeningTime closeTime;

	private class OpeningTime {
		public OpeningTime(int h, int m) {
			hour = h;
			minute = m;
		}

		/**
		 * Parses colon-separated text, so "09:30" gives hour 9 and minute 30.
		 */
		public OpeningTime(String restored) {
			Scanner scanner = new Scanner(restored).useDelimiter(":");
			hour = scanner.nextInt();
			minute = scanner.nextInt();
			scanner.close();
		}

		private String format() {
			return String.format("%02d:%02d", hour, minute);
		}

		int hour;
		int minute;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_avatar:
			AppUtils.selectImage(getActivity(), this, 10);
			break;
		case R.id.shop_image1:
			// A visible second slot means the first already holds a picture, so only that picture
			// is replaced. Otherwise up to 3 images may be chosen to fill slots 1 to 3 in order.
			if (image2View.getVisibility() == View.VISIBLE) {
				AppUtils.selectImage(getActivity(), this, 11);
			} else {
				ArrayList<String> selected = new ArrayList<String>(3);
				AppUtils.selectImages(getActivity(), this, 11, 3, selected);
			}
			break;
		case R.id.shop_image2:
			// Same rule one slot later: up to 2 images fill slots 2 and 3 when the third slot is
			// still hidden.
			if (image3View.getVisibility() == View.VISIBLE) {
				AppUtils.selectImage(getActivity(), this, 12);
			} else {
				ArrayList<String> selected = new ArrayList<String>(2);
				AppUtils.selectImages(getActivity(), this, 12, 2, selected);
			}
			break;
		case R.id.shop_image3:
			AppUtils.selectImage(getActivity(), this, 13);
			break;
		case R.id.address_layout:
			Intent intent = new Intent(getActivity(), AreaSelectActivity.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("latitude", latitude);
			intent.putExtra("address", addressView.getText());
			// Passes the current coordinates and address to the picker; code 2 matches the branch
			// in onActivityResult.
			startActivityForResult(intent, 2);
			break;
		case R.id.shop_start_opening_hours:
			if (openTime != null) {
				// Opens a 24-hour picker at the stored time, or at 10:00 when none is set; the
				// closing picker below uses 22:00.
				new TimePickerDialog(getActivity(), startTimeListener, openTime.hour, openTime.minute, true).show();
			} else {
				new TimePickerDialog(getActivity(), startTimeListener, 10, 0, true).show();
			}
			break;
		case R.id.shop_stop_opening_hours:
			if (closeTime != null) {
				new TimePickerDialog(getActivity(), endTimeListener, closeTime.hour, closeTime.minute, true).show();
			} else {
				new TimePickerDialog(getActivity(), endTimeListener, 22, 0, true).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics page tracking, which onPause ends under the same page name.
		MobclickAgent.onPageStart("InputShopInfoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InputShopInfoFragment");
	}
}
