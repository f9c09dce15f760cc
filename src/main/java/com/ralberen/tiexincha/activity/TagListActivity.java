/*
 * Lets the user tick which tags the shop shows, add custom ones, and then save the whole list. The
 * shop's tags come in the tagList extra and back an ArrayAdapter, so every adapter.add also
 * appends to that same list. On each resume a catalogue request is sent, and its findTagImages
 * answer adds the catalogue entries not yet in the list, unchecked. Tapping the toolbar's complete
 * text sends every listed tag with its checked flag in an EditTagRequest. On success the cached
 * shop detail is dropped and the screen closes.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.EditTagRequest;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.request.TagImagesRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺标签: check the shop's tags, add custom ones, save
 */
public class TagListActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Backs the adapter, so it holds the rows on screen and is what the save request sends.
     */
    private ArrayList<CustomTag> tags;
    private ArrayAdapter<CustomTag> adapter;
    private EditText tagInput;
    private String shopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_list);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.tag_list_title);
        setRightText(0, R.string.complete);
        setRightClickListener(this);

        shopId = UserInfo.getCurrent(this).shopId;
        tags = getIntent().getParcelableArrayListExtra("tagList");
        if (tags == null) {
            tags = new ArrayList<CustomTag>();
        }
        adapter = new ArrayAdapter<CustomTag>(this, R.layout.item_tag_check, tags) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_tag_check, parent, false);
                }
                // The row's tag is captured, so a click writes its flag into that tag.
                final CustomTag tag = getItem(position);
                CheckBox check = (CheckBox) convertView.findViewById(R.id.tag_check);
                check.setText(tag.userRemark);
                check.setChecked(tag.checked);
                // Uses a click listener rather than a checked-change one: setChecked while binding
                // a recycled row fires no click, so it cannot write one tag's state into another.
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tag.checked = ((CheckBox) v).isChecked();
                    }
                });
                ImageLoader.getInstance().displayImage(tag.tagIconPath, (ImageView) convertView.findViewById(R.id.tag_icon));
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.tag_list)).setAdapter(adapter);
        tagInput = (EditText) findViewById(R.id.tag_input);
        findViewById(R.id.add_tag).setOnClickListener(this);
    }

    // the catalogue's tags the shop has not got yet are listed unchecked
    private void addCatalogue(List<CustomTag> catalogue) {
        // A null catalogue adds nothing.
        for (int i = 0; catalogue != null && i < catalogue.size(); i++) {
            CustomTag image = catalogue.get(i);
            boolean listed = false;
            for (CustomTag tag : tags) {
                // Matched by id against every row. With rows of ids 3 and 7, a catalogue entry of
                // id 7 sets listed and is skipped, while one of id 5 is added. Since added entries
                // join tags, a repeated answer on a later resume adds no duplicates.
                listed |= TextUtils.equals(image.id, tag.id);
            }
            if (!listed) {
                // The row text comes from userRemark, so catalogue entries show their remark.
                image.userRemark = image.remark;
                adapter.add(image);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_tag) {
            String text = tagInput.getText().toString().trim();
            // Blank or space-only input is ignored; a custom tag starts checked, with no id or
            // icon set here.
            if (!TextUtils.isEmpty(text)) {
                CustomTag tag = new CustomTag();
                tag.userRemark = text;
                tag.checked = true;
                adapter.add(tag);
                tagInput.setText("");
            }
        } else {
            // Any other click is the toolbar's complete text, which saves.
            showProgress(0);
            ApiClient.getInstance(this).send(new EditTagRequest(shopId, tags));
        }
    }

    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if ("findTagImages".equals(result.code) && result.status == 0) {
                addCatalogue(CustomTag.parseCustomTagList(JsonUtils.getJSONArray(result.data, "datas")));
            } else if ("editTag".equals(result.code)) {
                dismissProgress();
                AppUtils.showToast(this, result.message);
                if (result.status == 0) {
                    // The shop detail cache is cleared so that the next shop screen is loaded with
                    // the new tags.
                    RequestCache.deleteCacheByKey(GetShopDetailRequest.cacheKeyFor(shopId));
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Sent on every resume; addCatalogue skips the entries already listed.
        ApiClient.getInstance(this).send(new TagImagesRequest());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
