/*
 * Confirmation screen after a withdrawal is sent. One listener, branching on view id, serves both
 * the records button and the toolbar's right-side text.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralberen.tiexincha.R;

public class MeWalletSubmitSuccessActivity extends ToolbarActivity {

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.viewing_withdrawal_records:
                    Intent intent = new Intent(MeWalletSubmitSuccessActivity.this, MeWalletDetailsActivity.class);
                    startActivity(intent);
                    break;
                // The right-side text, labelled with complete, opens MeWalletActivity; neither
                // branch finishes this screen.
                case R.id.right_text:
                    intent = new Intent(MeWalletSubmitSuccessActivity.this, MeWalletActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_submit_success);
        initToolbar();
        // No back arrow is enabled here, unlike the other wallet screens.
        setTitleRes(R.string.submit_success);

        setRightText(0, R.string.complete);
        setRightClickListener(clickListener);

        findViewById(R.id.viewing_withdrawal_records).setOnClickListener(clickListener);
    }
}
