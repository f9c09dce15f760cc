/*
 * Guide screen offering a user path and a business path, drawn as a full background image that
 * changes while either button is held. One touch listener serves both buttons. Pressing shows the
 * matching pressed image, and a release or cancel restores the normal one. Releasing the user
 * button closes the screen, while releasing the business button first opens the new-shop screen
 * and then closes this one.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralberen.tiexincha.R;

public class RegisterGuardActivity extends Activity {
    private Button businessButton;
    private View guardLayout;
    /**
     * Built in the constructor but runs only on touches, by which time onCreate has set
     * guardLayout.
     */
    View.OnTouchListener touchListener;
    private Button userButton;

    public RegisterGuardActivity() {
        // Swaps the guide background while a button is pressed and acts on release
        this.touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int id = v.getId();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (id == R.id.user) {
                        RegisterGuardActivity.this.guardLayout.setBackgroundResource(R.drawable.yindaotu_press_user);
                    } else if (id == R.id.business) {
                        RegisterGuardActivity.this.guardLayout.setBackgroundResource(R.drawable.yindaotu_press_business);
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    RegisterGuardActivity.this.guardLayout.setBackgroundResource(R.drawable.yindaotu_normal);
                    if (id == R.id.user) {
                        RegisterGuardActivity.this.finish();
                    } else if (id == R.id.business) {
                        RegisterGuardActivity.this.openNewShop();
                        // The new screen starts before this one finishes, so going back from it
                        // skips the guide.
                        RegisterGuardActivity.this.finish();
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    RegisterGuardActivity.this.guardLayout.setBackgroundResource(R.drawable.yindaotu_normal);
                }
                // Consuming every event keeps the button's own click handling from running, so
                // every action happens here. The release is acted on without checking where the
                // finger was lifted.
                return true;
            }
        };
    }

    private void openNewShop() {
        startActivity(new Intent(this, NewShopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_guard);
        this.userButton = (Button) findViewById(R.id.user);
        this.userButton.setOnTouchListener(this.touchListener);
        this.businessButton = (Button) findViewById(R.id.business);
        this.businessButton.setOnTouchListener(this.touchListener);
        this.guardLayout = findViewById(R.id.guard_layout);
    }
}
