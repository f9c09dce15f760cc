/*
 * Generic single-field text editor. The caller sets the title, the starting text and the input
 * type through intent extras. Pressing the toolbar's complete text hides the keyboard, returns the
 * field's text as "input_string" with RESULT_OK, and closes.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralberen.tiexincha.R;

public class InputActivity extends ToolbarActivity implements View.OnClickListener {
    private String initContent;
    private EditText inputEdit;
    private int inputType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        String title = getIntent().getStringExtra("title");
        initContent = getIntent().getStringExtra("init_content");
        // Defaults to plain text input when the caller gives no type.
        inputType = getIntent().getIntExtra("input_type", InputType.TYPE_CLASS_TEXT);

        initToolbar();
        setBackVisible(true);
        setTitleText(title);
        setRightText(0, R.string.complete);
        setRightClickListener(this);

        inputEdit = (EditText) findViewById(R.id.input_edit);
        // A null or empty starting text leaves the field blank.
        if (!TextUtils.isEmpty(initContent)) {
            inputEdit.setText(initContent);
        }
        inputEdit.setInputType(inputType);
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before finishing so it does not stay open over the calling
        // screen.
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        String result = inputEdit.getEditableText().toString();
        // An empty field still gives an empty-string result.
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra("input_string", result);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
