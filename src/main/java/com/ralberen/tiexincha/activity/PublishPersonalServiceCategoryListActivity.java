/*
 * Shows the top-level service categories from the server and, once the user picks one and then a
 * subcategory on the next screen, returns both to the caller. onCreate asks for the list with
 * parent id "0". The reply arrives through the EventBus as a ServerResult, replaces the categories
 * list and refreshes the adapter, which reads that list directly. A tap stores the chosen type and
 * opens the sub-list screen for a result, and onActivityResult pairs its subcategory with the
 * stored type and finishes. The pending request handle is shared by the load, the progress dialog,
 * onPause and onResume so that an interrupted load can be retried.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetServiceTypeListRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PublishPersonalServiceCategoryListActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private CategoryAdapter adapter;
    /**
     * The adapter reads this through the outer instance, so replacing the list in onEvent and
     * notifying the adapter is enough to show new data. It starts empty, so getCount returns 0
     * before the reply arrives.
     */
    public List<ServiceType> categories;
    /**
     * Handle of the in-flight list request. loadCategories sets it and a reply clears it, while
     * onPause leaves it set but cancelled, which is what onResume checks before reloading.
     */
    private RequestHandle request;
    /**
     * The category last tapped, kept so it can be returned alongside the subcategory chosen on the
     * next screen.
     */
    private ServiceType selectedType;

    public PublishPersonalServiceCategoryListActivity() {
        categories = new ArrayList();
    }

    /**
     * Shows the progress dialog before sending; the reply is handled in onEvent, not here.
     */
    private void loadCategories(String parentServiceId) {
        showProgress(0);
        this.request = ApiClient.getInstance(this).send(new GetServiceTypeListRequest(parentServiceId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as backing out of the sub-list, leaves this screen
        // open so another category can be picked. The request code is not checked; onItemClick is
        // the only caller of startActivityForResult and it passes 0.
        if (resultCode == RESULT_OK) {
            ServiceType serviceSubType = intent.getParcelableExtra("serviceSubType");
            Intent result = new Intent();
            result.putExtra("serviceSubType", serviceSubType);
            result.putExtra("serviceType", this.selectedType);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_personal_service_category_list);
        initToolbar();
        setTitleRes(R.string.category);
        setBackVisible(true);
        resetToolbarStyle();
        ListView listView = (ListView) findViewById(R.id.service_category_list);
        this.adapter = new CategoryAdapter(this);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
        // "0" requests the top-level categories
        loadCategories("0");
    }

    /**
     * Closing the progress dialog cancels the outstanding load but keeps the handle, so onResume
     * may restart it later.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.request != null) {
            ApiClient.cancelHandle(this.request);
        }
    }

    public void onEvent(Object o) {
        if (o instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) o;
            // Only a successful reply carrying the list code is used. Any other successful reply
            // is ignored and leaves the progress showing, while any failure clears the handle and
            // hides the progress without a message.
            if (serverResult.status == 0) {
                if ("getPdOrServTypeList".equals(serverResult.code)) {
                    this.request = null;
                    dismissProgress();
                    this.categories = ServiceType.parseList(serverResult.data);
                    this.adapter.notifyDataSetChanged();
                }
            } else {
                this.request = null;
                dismissProgress();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
        // The position indexes the categories list directly because getItem and getItemId return
        // placeholders.
        this.selectedType = this.categories.get(position);
        Intent intent = new Intent();
        intent.setClass(this, PublishPersonalServiceCategorySubListActivity.class);
        intent.putExtra("serviceType", this.selectedType);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After unregistering, replies that arrive while paused are not delivered, so the
        // in-flight request is cancelled here and reissued by onResume.
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(this.request);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // True only when onPause or the dialog cut a load short; a finished load has a null handle
        // and is not repeated. Example: the screen is paused mid-load, the handle is cancelled but
        // kept, and resuming reloads with "0".
        if (this.request != null && this.request.isCancelled()) {
            loadCategories("0");
        }
    }

    private class CategoryAdapter extends BaseAdapter {
        private Context context;
        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            return PublishPersonalServiceCategoryListActivity.this.categories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder viewHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.service_category_list_item, parent, false);
                viewHolder = new CategoryViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.categoryName = (TextView) convertView.findViewById(R.id.category);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }
            // Icon and name are set on every call, recycled rows included, so a reused row never
            // keeps the previous category.
            this.imageLoader.displayImage(PublishPersonalServiceCategoryListActivity.this.categories.get(position).iconPath, viewHolder.icon);
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.categoryName.setText(PublishPersonalServiceCategoryListActivity.this.categories.get(position).serviceName);
            return convertView;
        }

        private class CategoryViewHolder {
            TextView categoryName;
            ImageView icon;

            private CategoryViewHolder() {
            }
        }
    }
}
