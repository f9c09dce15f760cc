/*
 * Base activity that gives subclasses toolbar styling helpers, one progress dialog, keyboard
 * hiding, analytics pause/resume calls and a route for server results onto the handler's thread.
 * initToolbar must run after setContentView, because it looks up R.id.toolbar and sets hasToolbar;
 * every toolbar helper does nothing when that view is missing. initEventListener builds a
 * ResultCallback that posts each ServerResult as message 1 to a WeakHandler, which hands it to the
 * overridable onEventReceived. The progress dialog reports its dismissal to onDismiss, which
 * subclasses override.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.request.ResultCallback;
import com.ralberen.tiexincha.result.ServerResult;

import java.lang.ref.WeakReference;

public class ToolbarActivity extends AppCompatActivity implements DialogInterface.OnDismissListener{
	protected View toolbar;
	protected boolean hasToolbar;
	private WeakHandler weakHandler;
	protected ProgressDialog progressDialog;

	/**
	 * Fades the toolbar and expects alpha from 0 to 1. Background and title follow alpha directly,
	 * while the back and right text fade out over the first half and back in over the second: 0.25
	 * gives them 0.5, 0.5 gives 0 and 0.75 gives 0.5 again. The background alpha is truncated, so
	 * 0.75 gives 191.
	 */
	public void setToolbarAlpha(float alpha) {
		if (hasToolbar) {
			toolbar.setBackgroundColor(Color.argb((int) (255 * alpha), 255, 255, 255));
			toolbar.findViewById(R.id.toolbar_title).setAlpha(alpha);
			toolbar.findViewById(R.id.search_text_bg).setAlpha(alpha);
			if (alpha <= 0.5) {
				toolbar.findViewById(R.id.back).setAlpha(1 - 2 * alpha);
				toolbar.findViewById(R.id.right_text).setAlpha(1 - 2 * alpha);
				toolbar.findViewById(R.id.divider).setAlpha(alpha * 0);
			} else {
				toolbar.findViewById(R.id.back).setAlpha((2 * alpha - 1));
				toolbar.findViewById(R.id.right_text).setAlpha((2 * alpha - 1));
				// The divider is raised again only at exactly 1.0; between 0.5 and 1 it keeps
				// whatever alpha it had before.
				if (alpha == 1.0) {
					toolbar.findViewById(R.id.divider).setAlpha(alpha);
				}
			}
		}
	}



	/**
	 * True from onPause until the next onResume, for subclasses to check.
	 */
	protected boolean paused;

	/**
	 * An argument of 0 or below leaves that part untouched, and if both are, the view is hidden
	 * with GONE. A drawable set by an earlier call is not cleared.
	 */
	protected void setRightText(int drawable, int textRes) {
		if (hasToolbar) {
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			int visible = View.GONE;
			if (drawable > 0) {
				rightText.setCompoundDrawablesWithIntrinsicBounds(
						drawable, 0, 0, 0);
				visible = View.VISIBLE;
			}
			if (textRes > 0) {
				rightText.setText(textRes);
				visible = View.VISIBLE;
			}
			rightText.setVisibility(visible);
		}
	}

	protected void setBackListener(View.OnClickListener listener) {
		if (hasToolbar) {
			ImageButton btn = (ImageButton) findViewById(R.id.back);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
		}
	}


	protected void onEventReceived(ServerResult event) {

	}

	protected void setTitleText(String title) {
		if (hasToolbar) {
			TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(title);
		}
	}

	protected void setRightClickListener(View.OnClickListener listener) {
		if (hasToolbar) {
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			rightText.setVisibility(View.VISIBLE);
			rightText.setOnClickListener(listener);
		}
	}

	protected void setBackVisible(boolean visible) {
		if (hasToolbar) {
			// Showing the button replaces any listener given to setBackListener with one that
			// hides the keyboard and finishes.
			if (visible) {
				ImageButton btn = (ImageButton) findViewById(R.id.back);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						finish();
					}
				});
			} else {
				// INVISIBLE, unlike GONE, keeps the button's space in the layout.
				View btn = findViewById(R.id.back);
				btn.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void setTitleRes(int resId) {
		if (hasToolbar) {
			TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(resId);
		}
	}


	protected void setBackIcon(int resId) {
		if (hasToolbar) {
			ImageButton backBtn = (ImageButton) findViewById(R.id.back);
			backBtn.setImageResource(resId);
			// Only back_show gets a left inset equal to the horizontal margin. Other icons get
			// zero padding, which undoes an earlier inset.
			if (resId == R.drawable.back_show) {
				float px = getResources().getDimension(R.dimen.activity_horizontal_margin);
				backBtn.setPadding((int) px, 0, 0, 0);
			} else {
				backBtn.setPadding(0, 0, 0, 0);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {


		// On every finger lift anywhere in the activity, the focused view's keyboard is hidden;
		// HIDE_NOT_ALWAYS leaves a keyboard the user forced open. The event is still dispatched
		// below, so touches are never consumed here.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			View v = getCurrentFocus();
			if (v != null && v.getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void setRightTextColor(int textColor) {
		if (hasToolbar) {
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			// textColor is a color resource id resolved here, not a color value.
			rightText.setTextColor(getResources().getColor(textColor));
		}
	}

	protected void showProgress(int resId) {
		// Creation is skipped while a dialog is showing, so repeated calls don't stack dialogs.
		// Registering this activity as dismiss listener routes every dismissal, including
		// dismissProgress, to onDismiss.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = AppUtils.showProgressDialog(this, resId);
			progressDialog.setOnDismissListener(this);
		}
	}

	protected void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		hasToolbar = toolbar != null;
		if (hasToolbar) {
			toolbar.setBackgroundColor(Color.argb(255, 255, 255, 255));
			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			toolbarTitle.setTextColor(getResources().getColor(R.color.text_black));
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			rightText.setTextColor(getResources().getColor(R.color.text_gary));
			ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back);
			backButton.setImageResource(R.drawable.toolbar_back_icon);
			toolbar.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		}
	}




	public View getToolbar() {
		return toolbar;
	}

	/**
	 * Works like initToolbar but also restores the divider, search background and title alphas
	 * that setToolbarAlpha may have lowered. The back and right text alphas are not reset.
	 */
	public void resetToolbarStyle() {
		if (hasToolbar) {
			toolbar.setBackgroundColor(Color.argb(255, 255, 255, 255));
			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			toolbarTitle.setTextColor(getResources().getColor(R.color.text_black));
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			rightText.setTextColor(getResources().getColor(R.color.text_gary));
			ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back);
			backButton.setImageResource(R.drawable.toolbar_back_icon);
			toolbar.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.divider).setAlpha(1.0f);
			toolbar.findViewById(R.id.search_text_bg).setAlpha(1.0f);
			toolbar.findViewById(R.id.toolbar_title).setAlpha(1.0f);
		}
	}

	/**
	 * Uses the primary color with white text and hides the divider; only the title's alpha is
	 * restored.
	 */
	public void setPrimaryToolbarStyle() {
		if (hasToolbar) {
			toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			toolbarTitle.setTextColor(getResources().getColor(R.color.white));
			TextView rightText = (TextView) toolbar.findViewById(R.id.right_text);
			rightText.setTextColor(getResources().getColor(R.color.white));
			ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back);
			backButton.setImageResource(R.drawable.toolbar_back_icon_white);
			toolbar.findViewById(R.id.divider).setVisibility(View.GONE);
			toolbar.findViewById(R.id.toolbar_title).setAlpha(1.0f);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initEventListener replaces this handler with its own.
		weakHandler = new WeakHandler(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	/**
	 * Holds the activity weakly so queued messages don't keep a finished activity in memory. A
	 * message that arrives after the activity is collected, or that has a what other than 1, is
	 * dropped.
	 */
	static class WeakHandler extends Handler {
		WeakReference<ToolbarActivity> ref;

		WeakHandler(ToolbarActivity activity) {
			ref = new WeakReference<>(activity);
		}

		public void handleMessage(android.os.Message msg) {
			ToolbarActivity activity = ref.get();
			if (activity != null && 1 == msg.what) {
				activity.onEventReceived((ServerResult) msg.obj);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		paused = false;

	}

	/**
	 * The field is cleared only when the dialog was showing, and dismiss() also fires onDismiss.
	 */
	protected void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Null until initEventListener runs.
	 */
	protected ResultCallback eventListener;

	/**
	 * Handler() binds to the calling thread's Looper, so results passed to onResult from any
	 * thread reach onEventReceived on the thread that called this method.
	 */
	protected void initEventListener() {
		weakHandler = new WeakHandler(this);
		eventListener = new ResultCallback() {
			@Override
			public void onResult(ServerResult result) {
				weakHandler.obtainMessage(1,
						result).sendToTarget();
			}
		};
	}
}
