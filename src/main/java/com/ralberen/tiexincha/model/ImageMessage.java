/*
 * Wraps a TIMMessage whose first element is an image element holding a local path. renderContent
 * clears the chat row, shows the image scaled to at most 120 dp square and binds the send status.
 * Tapping the image copies the file into the cache folder once, named with the message's unique id
 * plus .jpg, and opens ImageViewActivity with that name. getSummary gives the fixed image text for
 * chat lists.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.TIMImageElem;
import com.tencent.TIMMessage;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.activity.ImageViewActivity;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片消息
 */
public class ImageMessage extends MessageItem {

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * @param path  图片路径
     * @param isOri 是否原图(消息里保存的是图片文件本身，原图与否不变)
     */
    public ImageMessage(String path, boolean isOri) {
        message = new TIMMessage();
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        message.addElement(elem);
    }

    @Override
    public void renderContent(ChatMessageViewHolder viewHolder, final Context context) {
        clearView(viewHolder);
        // Read as the image element, which the path constructor puts at index 0.
        final String path = ((TIMImageElem) message.getElement(0)).getPath();
        ImageView imageView = new ImageView(context);
        // 120 dp in pixels: at density 2.0 that is 240, at 1.5 it is 180.
        int maxSize = (int) (120 * context.getResources().getDisplayMetrics().density);
        // ImageView honours the max width and height only with adjusted view bounds, which also
        // keeps the aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(maxSize);
        imageView.setMaxHeight(maxSize);
        ImageLoader.getInstance().displayImage(AppUtils.toImageUri(path), imageView);
        RelativeLayout container = bindView(viewHolder);
        container.addView(imageView);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ImageViewActivity shows a file kept in the cache folder under its name
                String fileName = message.getMsgUniqueId() + ".jpg";
                File file = new File(FileUtil.getFilePath(fileName));
                try {
                    // A copy already in the cache is reused, so later taps skip the copy.
                    if (!file.exists()) copy(new File(path), file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partly written copy is removed so the next tap copies again; the viewer is
                    // opened regardless.
                    file.delete();
                }
                Intent intent = new Intent(context, ImageViewActivity.class);
                intent.putExtra("filename", fileName);
                context.startActivity(intent);
            }
        });
        bindStatus(viewHolder);
    }

    private static void copy(File from, File to) throws IOException {
        // Creates the cache folder if it is missing.
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            // read gives -1 at the end, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    @Override
    public SpannableStringBuilder getSummary() {
        // Uses the application context, since no context is passed in here.
        return new SpannableStringBuilder(TiexinchaApplication.getAppContext().getString(R.string.chat_summary_image));
    }

    @Override
    public void release() {
    }
}
