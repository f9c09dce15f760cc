/*
 * Shows the top-level service types in a grid, each cell with its name and an icon loaded by
 * ImageLoader. Tapping a cell opens PersonalServiceCategoryActivity with that type. The types are
 * requested on resume while the adapter is empty. They arrive as a getPdOrServTypeList
 * ServerResult on EventBus, which replaces the adapter's contents.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetServiceTypeListRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 社会圈tab: the top-level service types; a tap opens the services of that type
 */
public class SocialCircleFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView, so onResume and onEvent rely on the view having been built first.
     */
    private ArrayAdapter<ServiceType> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_circle, container, false);
        // Each cell is bound by hand, because ArrayAdapter's own getView would only put toString()
        // into a single TextView.
        adapter = new ArrayAdapter<ServiceType>(getActivity(), R.layout.item_service_type) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, and only their text and image are replaced.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_service_type, parent, false);
                }
                ServiceType type = getItem(position);
                ((TextView) convertView.findViewById(R.id.service_name)).setText(type.serviceName);
                ImageLoader.getInstance().displayImage(type.iconPath, (ImageView) convertView.findViewById(R.id.service_icon));
                return convertView;
            }
        };
        GridView grid = (GridView) view.findViewById(R.id.service_type_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), PersonalServiceCategoryActivity.class);
        // The whole ServiceType goes along as the category extra, so the next screen gets it
        // without another request.
        intent.putExtra("category", adapter.getItem(position));
        startActivity(intent);
    }

    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            // Failed answers are dropped, which leaves the grid empty so the next onResume asks
            // again.
            if (result.status == 0 && "getPdOrServTypeList".equals(result.code)) {
                List<ServiceType> types = ServiceType.parseList(result.data);
                // A null parse keeps the types already shown.
                if (types != null) {
                    adapter.clear();
                    adapter.addAll(types);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Once the grid is filled, coming back to this tab does not request the list again.
        if (adapter.isEmpty()) {
            // "0" requests the top-level types
            ApiClient.getInstance(getActivity()).send(new GetServiceTypeListRequest("0"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
