// Stand-in for the multi image selector: pick up to max_select_count images of the pictures folder.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MultiImageSelectorActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxCount = getIntent().getIntExtra("max_select_count", 9);
        boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
        // Lists only image files lying directly in the public Pictures folder as a plain list,
        // with no subfolders and no camera entry, unlike the real selector, which queries the
        // device's media store and shows a grid.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp)")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        Collections.sort(paths);

        listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, paths));
        List<String> defaultList = getIntent().getStringArrayListExtra("default_list");
        // chosen pictures that are not in the folder (already uploaded ones) stay chosen and count
        final ArrayList<String> kept = new ArrayList<String>();
        if (defaultList != null) {
            for (String path : defaultList) {
                int position = paths.indexOf(path);
                if (position >= 0) {
                    listView.setItemChecked(position, true);
                } else {
                    kept.add(path);
                }
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Going over the limit silently undoes the tap, where the real selector shows a
                // toast instead.
                if (kept.size() + listView.getCheckedItemCount() > maxCount) {
                    listView.setItemChecked(position, false);
                }
                doneButton.setEnabled(listView.getCheckedItemCount() > 0);
            }
        });

        doneButton = new Button(this);
        doneButton.setText(android.R.string.ok);
        doneButton.setEnabled(listView.getCheckedItemCount() > 0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> result = new ArrayList<String>(kept);
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        result.add(paths.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(doneButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
