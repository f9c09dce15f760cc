/*
 * One step of NewShopActivity's shop registration: each time it resumes, it reads a type id from
 * the host, requests the child types under it and lists their names. Choosing a row writes that
 * type's id back through setRegisterType and moves to the next step. Replies come through EventBus
 * only while the fragment is resumed, and only ServerResults with the type-list code are handled.
 * The host's progress indicator is shown before the request and closed on the reply, and onDismiss
 * cancels the pending request.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import de.greenrobot.event.EventBus;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.ProductType;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetProductTypeListRequest;
import com.ralberen.tiexincha.result.ServerResult;

import java.util.ArrayList;
import java.util.List;

public class ShopTypeFragment extends Fragment
        implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {


    /**
     * Replaced as a whole on a successful reply; the adapter reads this field on every call, so
     * the new list shows after notifyDataSetChanged.
     */
    private List<ProductType> shopTypes = new ArrayList<>();

    private ShopTypeAdapter adapter;
    private LayoutInflater layoutInflater;


    /**
     * Kept so onDismiss can cancel the request; requestShopTypes needs this. because its local
     * variable has the same name.
     */
    private RequestHandle request;
    private int parentTypeId;

    /**
     * Needs a host that is a ToolbarActivity; the reply is handled in onEvent.
     */
    private void requestShopTypes(int shopParentTypeId) {
        ((ToolbarActivity) (getActivity())).showProgress(0);
        GetProductTypeListRequest request = new GetProductTypeListRequest(shopParentTypeId);
        this.request = ApiClient.getInstance(getActivity()).send(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ddd", "onCreateView");
        // Used by the adapter to inflate rows.
        layoutInflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_select_shop_type, container, false);

        ListView typeList = (ListView) view.findViewById(R.id.type_list);
        adapter = new ShopTypeAdapter();
        typeList.setAdapter(adapter);
        typeList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(request);
    }

    /**
     * Ignores any other event type and code; progress is closed for both success and failure, and
     * a failure only shows the server message.
     */
    public void onEvent(Object e) {
        if (e instanceof ServerResult) {
            ServerResult result = (ServerResult) e;
            if ("getPdOrServTypeList".equals(result.code)) {
                ((ToolbarActivity) getActivity()).dismissProgress();
                if (result.status == 0) {
                    shopTypes = ProductType.parseProductTypes(result.data);
                    adapter.notifyDataSetChanged();

                } else {
                    AppUtils.showToast(getActivity(), result.message);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so position indexes shopTypes directly.
        ProductType shopType = shopTypes.get(position);
        Log.d("ddd", "ShopType=" + shopType.pdTypeId);
        ((NewShopActivity) getActivity()).setRegisterType(shopType.pdTypeId);
        ((NewShopActivity) getActivity()).nextStep();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ddd", "onPause");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers before sending, so the reply can reach onEvent; the request is sent again on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ddd", "onResume");
        EventBus.getDefault().register(this);
        // This reads the same host value that onItemClick overwrites with the chosen type id.
        parentTypeId = ((NewShopActivity) getActivity()).getRegisterType();
        Log.d("ddd", "mShopParentTypeId=" + parentTypeId);
        requestShopTypes(parentTypeId);
    }

    private class ShopTypeAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return shopTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return shopTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused through convertView, and the holder stored in its tag saves looking
            // up the name view again.
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.shop_type_item, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.shop_type_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ProductType shopType = shopTypes.get(position);
            holder.nameView.setText(shopType.pdTypeName);

            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
        }
    }
}
