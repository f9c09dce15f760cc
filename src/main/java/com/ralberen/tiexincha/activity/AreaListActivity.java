/*
 * Shows one level of the area hierarchy and returns the item the user taps. onCreate sends a
 * DictAreaListRequest for the children of the "parentId" extra. The successful "getDictAreaList"
 * ServerResult from EventBus fills the list. A tap returns the Area as the "area_info" extra with
 * RESULT_OK. The "select_state" extra (1 to 4) only chooses the title (province, city, district or
 * street), and the activity stays registered on EventBus from onCreate to onDestroy.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.Area;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.DictAreaListRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AreaListActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private LayoutInflater inflater;
    private AreaAdapter adapter;

    /**
     * Any other state, including the default 0, yields -1.
     */
    private int getTitleRes(int selectState) {
        int titleRes = -1;
        switch (selectState) {
            case 1:
                titleRes = R.string.select_province;
                break;
            case 2:
                titleRes = R.string.select_city;
                break;
            case 3:
                titleRes = R.string.select_area;
                break;
            case 4:
                titleRes = R.string.select_street;
                break;
        }
        return titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_list);
        Intent intent = getIntent();
        int selectState = intent.getIntExtra("select_state", 0);
        String parentId = intent.getStringExtra("parentId");

        initToolbar();
        setBackVisible(true);
        setTitleRes(getTitleRes(selectState));
        inflater = LayoutInflater.from(this);
        ListView listView = (ListView) findViewById(R.id.area_list);
        adapter = new AreaAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        DictAreaListRequest listRequest = new DictAreaListRequest(parentId);
        ApiClient.getInstance(this).send(listRequest);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only successful results with code getDictAreaList are used; the list is parsed from the
     * "dictAreas" array in data. Failures are ignored and leave the list empty.
     */
    public void onEvent(Object obj) {
        if (obj instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) obj;
            if (serverResult.status == 0) {
                if ("getDictAreaList".equals(serverResult.code)) {
                    List<Area> areas = Area.parseAreaList(JsonUtils.getJSONArray(serverResult.data, "dictAreas"));
                    adapter.setAreas(areas);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes straight into the adapter's current list.
        Area area = (Area) adapter.getItem(position);
        Intent data = new Intent();
        data.putExtra("area_info", area);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Holds the list being shown; setAreas replaces the reference and redraws, starting from an
     * empty list so getCount is 0 before the reply.
     */
    public class AreaAdapter extends BaseAdapter {
        public List<Area> areas = new ArrayList<>();

        public void setAreas(List<Area> areas) {
            this.areas = areas;
            AreaAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return areas.size();
        }

        @Override
        public Object getItem(int position) {
            return areas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no information.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's TextView is kept as the view tag, so recycled rows skip findViewById.
            TextView areaText = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.area_item, parent, false);
                areaText = (TextView) convertView.findViewById(R.id.area_text);
                convertView.setTag(areaText);
            } else {
                areaText = (TextView) convertView.getTag();
            }
            Area area = (Area) getItem(position);
            areaText.setText(area.areaName);
            return convertView;
        }
    }

}
