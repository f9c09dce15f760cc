/*
 * Shows the server's dictionary entries of type "BUSINESS" as a list and returns the tapped
 * entry's id and value to the caller. The list request is sent once in onCreate, with the
 * activity's event listener as callback. onEventReceived then fills the adapter when a
 * "getConDictList" result arrives.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.AreaAdapter;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.DictItem;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ConDictListRequest;
import com.ralberen.tiexincha.util.JsonUtils;

import java.util.List;

public class BusinessSelectActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    private AreaAdapter adapter;
    /**
     * Holds the last parsed list; the adapter is given the same list, and taps are resolved
     * through the adapter.
     */
    List<DictItem> dictItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_select);

        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.select_business_type);
        ListView listView = (ListView) findViewById(R.id.business_type_list);
        adapter = new AreaAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        initEventListener();
        ConDictListRequest request = new ConDictListRequest("BUSINESS");
        ApiClient.getInstance(this).sendWithCallback(request, eventListener);
    }

    @Override
    protected void onEventReceived(ServerResult result) {
        if ("getConDictList".equals(result.code)) {
            // Results with any other code are ignored. Each matching result replaces the whole
            // list with the items parsed from the "datas" array.
            dictItems = DictItem.listFromJson(JsonUtils.getJSONArray(result.data, "datas"));
            adapter.setItems(dictItems);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tap position is used directly as the adapter index, which holds because the list
        // view has no header rows here.
        DictItem dictItem = adapter.getItemAt(i);
        Intent result = new Intent();
        result.putExtra("id", dictItem.getId());
        result.putExtra("value", dictItem.getValue());
        setResult(RESULT_OK, result);
        finish();
    }
}
