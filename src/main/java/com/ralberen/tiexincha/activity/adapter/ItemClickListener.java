/*
 * Callback that a list adapter uses to report which row was tapped, passing the tapped view and
 * its position.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.view.View;

/**
 * 为列表添加单击事件监听器
 */
public interface ItemClickListener {
    public void onItemClick(View view, int postion);
}
