/*
 * Shows a single MutuallyBeneficialFragment inside mutually_layout, below a toolbar with a back
 * arrow and the make_money title.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ralberen.tiexincha.R;

public class MutuallyBeneficialActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutually_beneficial);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.make_money);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.mutually_layout,
                new MutuallyBeneficialFragment());
        // commit only schedules the add; the fragment is attached after onCreate returns.
        fragmentTransaction.commit();
    }
}
