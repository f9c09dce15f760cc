/*
 * Lists the subcategories of the service type passed in under "serviceType" and returns the one
 * tapped as "serviceSubType" with RESULT_OK. onCreate titles the screen with the parent's name and
 * requests the children of its serviceId. The ServerResult arrives through the EventBus, replaces
 * subCategories and refreshes the adapter, which reads that field directly. The request handle is
 * cancelled on pause and on dialog dismissal, and the load is reissued on resume if it was cut
 * off.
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
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetServiceTypeListRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PublishPersonalServiceCategorySubListActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private SubCategoryAdapter adapter;
    /**
     * Required: onCreate reads its name and id straight from the intent extra, so the caller must
     * supply it.
     */
    private ServiceType parentType;
    private RequestHandle request;
    /**
     * Starts empty, so the list shows no rows until the reply arrives. onEvent replaces the list
     * rather than filling it.
     */
    public List<ServiceType> subCategories;

    private class SubCategoryAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public SubCategoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return PublishPersonalServiceCategorySubListActivity.this.subCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the same row layout as the top-level list but fills only its text. The TextView
         * itself is stored as the view tag, so recycled rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView category;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.service_category_list_item, parent, false);
                category = (TextView) convertView.findViewById(R.id.category);
                convertView.setTag(category);
            } else {
                category = (TextView) convertView.getTag();
            }
            category.setText(PublishPersonalServiceCategorySubListActivity.this.subCategories.get(position).serviceName);
            return convertView;
        }
    }

    public PublishPersonalServiceCategorySubListActivity() {
        this.subCategories = new ArrayList();
    }

    /**
     * Same request type as the top-level screen, with the parent's id instead of "0". The reply
     * carries the same code, and since each screen registers with the EventBus only while resumed,
     * the reply reaches the screen in front.
     */
    private void loadSubCategories(String parentServiceId) {
        showProgress(0);
        this.request = ApiClient.getInstance(this).send(new GetServiceTypeListRequest(parentServiceId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_personal_service_category_sub_list);
        this.parentType = getIntent().getParcelableExtra("serviceType");
        initToolbar();
        setTitleText(this.parentType.serviceName);
        setBackVisible(true);
        resetToolbarStyle();
        ListView listView = (ListView) findViewById(R.id.service_category_sub_list);
        this.adapter = new SubCategoryAdapter(this);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
        loadSubCategories(this.parentType.serviceId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.request != null) {
            ApiClient.cancelHandle(this.request);
        }
    }

    public void onEvent(Object o) {
        if (o instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) o;
            // A success with any other code is ignored. Any failure clears the handle and hides
            // the progress without a message.
            if (serverResult.status == 0) {
                if ("getPdOrServTypeList".equals(serverResult.code)) {
                    this.request = null;
                    dismissProgress();
                    this.subCategories = ServiceType.parseList(serverResult.data);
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
        // The chosen subcategory goes back to the category screen, which adds the parent type and
        // finishes in turn.
        Intent intent = new Intent();
        intent.putExtra("serviceSubType", this.subCategories.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(this.request);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Reloads only a load that onPause or the dialog cancelled; completed loads have a null
        // handle.
        if (this.request != null && this.request.isCancelled()) {
            loadSubCategories(this.parentType.serviceId);
        }
    }
}
