/*
 * Builds list rows for service products held in an ArrayAdapter. Each row shows the owner's
 * avatar, title, address, price, counters and up to three pictures. Callers fill the list through
 * addItems or replaceItems and switch the row extras through flags. enterSelectMode and
 * exitSelectMode toggle a checkmark icon whose state comes from the list given to setSelected.
 * showManagePanel reveals edit and delete buttons once setActionListener has supplied a listener.
 * getView reuses recycled rows through a view holder stored in the row's tag and rebuilds the
 * picture grid on every bind.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.view.CircleImageView;
import com.ralberen.tiexincha.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class PersonalServiceAdapter extends ArrayAdapter<ServiceProduct> {

    private Context context;
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    /**
     * When true, every row shows the selection icon, and which icon it shows depends on
     * selectedItems.
     */
    private boolean editMode;
    /**
     * Set by showManagePanel; the panels appear only while actionListener is also non-null.
     */
    private boolean managePanelVisible;
    /**
     * Items drawn with the checked icon in select mode; they are matched with List.contains, and
     * so by the items' equals.
     */
    private List<ServiceProduct> selectedItems = new ArrayList<ServiceProduct>();
    /**
     * Shared by the delete and edit buttons of every row; each button's tag holds the row
     * position.
     */
    private View.OnClickListener actionListener;

    public PersonalServiceAdapter(Context context) {
        super(context, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    public void enterSelectMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    /**
     * Must be set for the manage panel to appear, because getView checks it together with
     * managePanelVisible.
     */
    public void setActionListener(View.OnClickListener listener) {
        actionListener = listener;
    }

    public PersonalServiceAdapter(Context context, List<ServiceProduct> objects) {
        super(context, 0, objects);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list is ignored and triggers no refresh.
     */
    public void addItems(List<ServiceProduct> items) {
        if (items != null) {
            addAll(items);

            notifyDataSetChanged();
        }
    }

    public void exitSelectMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    /**
     * clear() runs first so the new items replace the old ones rather than follow them; the
     * refresh comes from addItems, and only when items is non-null.
     */
    public void replaceItems(List<ServiceProduct> items) {
        clear();
        addItems(items); // notify
    }

    /**
     * Only sets the flag; rows show the panel the next time getView binds them, for example after
     * a data change.
     */
    public void showManagePanel() {
        managePanelVisible = true;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't move the checkmarks.
     */
    public void setSelected(List<ServiceProduct> items) {
        selectedItems.clear();
        selectedItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PersonalServiceViewHolder viewHolder;
        // Child views are inflated and looked up only for a new row; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.personal_services_adapter_item, parent, false);
            viewHolder = new PersonalServiceViewHolder();
            viewHolder.headIcon = (CircleImageView) convertView.findViewById(R.id.head_icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.address = (TextView) convertView.findViewById(R.id.address);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            viewHolder.remark = (TextView) convertView.findViewById(R.id.remark);
            viewHolder.pictureContainer = (LinearLayout) convertView.findViewById(R.id.picture_container);
            viewHolder.type = (TextView) convertView.findViewById(R.id.type);
            viewHolder.favoriteCount = (TextView) convertView.findViewById(R.id.favorite_count);
            viewHolder.viewCount = (TextView) convertView.findViewById(R.id.view_count);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
            viewHolder.managerPanel = convertView.findViewById(R.id.manager_panel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PersonalServiceViewHolder) convertView.getTag();
        }

        // 先把所有 图片 item 布局都删除
        viewHolder.pictureContainer.removeAllViews();

        // The picture rows were removed just above because a recycled row still holds its previous
        // item's pictures, and new rows would otherwise pile up on them.
        ServiceProduct item = getItem(position);
        if (item != null) {
            imageLoader.displayImage(item.userImagePath, viewHolder.headIcon);
            viewHolder.title.setText(item.productName);
            viewHolder.userName.setText(item.userName);

            if (item.userAuthenticated) {
                viewHolder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
            } else {
                viewHolder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (item.address != null) {
                // Splits on runs of spaces and keeps the last two parts, so "A B C" gives
                // come_from + "B|C"; a single part is shown alone.
                String[] adds = item.address.split(" +");
                int n = adds.length;
                if (n >= 2) {
                    viewHolder.address.setText(context.getString(R.string.come_from) + adds[n - 2] + "|" + adds[n - 1]);
                } else if (n == 1) {
                    viewHolder.address.setText(adds[n - 1]);
                }
            } else {
                viewHolder.address.setText("");
            }

            // The price reads as the formatted sale price plus the currency unit string, followed
            // by "/unit" when a unit is set.
            if (TextUtils.isEmpty(item.unit)) {
                viewHolder.price.setText(AppUtils.formatPrice(item.salePrice) + context.getString(R.string.rmb_unit));
            } else {
                viewHolder.price.setText(AppUtils.formatPrice(item.salePrice) + context.getString(R.string.rmb_unit) + "/" + item.unit);
            }

            viewHolder.remark.setText(item.remark);
            viewHolder.type.setText(item.parentServiceName);
            viewHolder.favoriteCount.setText(context.getString(R.string.favorites) + item.collectCount);
            viewHolder.viewCount.setText(context.getString(R.string.viewed) + item.viewCount);

            viewHolder.distance.setText(AppUtils.formatDistance(context, item.distance));

            // total is the picture count, and num pads it up to the next multiple of three so each
            // line holds three cells; 5 pictures give num 1, and 4 give num 2.
            int total = 0;
            int num = 0;

            if (item.images != null) {
                total = item.images.size();
                viewHolder.pictureContainer.setVisibility(View.VISIBLE);
            }

            if (total % 3 == 0) {
                num = 0;
            } else {
                num = 3 - total % 3;
            }

            LinearLayout line = null;

            // A new horizontal line starts at every third cell, and cells past total are
            // placeholders with no image. The loop stops after index 2, so at most the first three
            // pictures show. With 2 pictures, index 2 is a placeholder and the loop ends; with 5,
            // the third cell also shows the total_picture_num text for 5.
            for (int i = 0; i < total + num; i++) {
                if (i % 3 == 0) {
                    line = new LinearLayout(context);
                    line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    viewHolder.pictureContainer.addView(line);
                }

                View v = inflater.inflate(R.layout.personal_service_picture_item, line, false);

                line.addView(v);

                SquareImageView imageView = (SquareImageView) v.findViewById(R.id.pic);
                if (i < total) {
                    imageLoader.displayImage(item.images.get(i).fullPath, imageView);
                } else {
                    // 不需要显示图片
                    continue;
                }

                if (i == 2) { // 只显示三张图，超过三张后，需要补上总张数的提示
                    if (total > 3) {
                        TextView picCountView = (TextView) v.findViewById(R.id.pic_num);
                        picCountView.setText(context.getString(R.string.total_picture_num, total));
                        picCountView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }

        // Runs even when item is null; the selection is checked against selectedItems.
        if (editMode) {
            if (selectedItems.contains(item)) {
                viewHolder.deleteIcon.setImageResource(R.drawable.select_ok);
            } else {
                viewHolder.deleteIcon.setImageResource(R.drawable.select);
            }
            viewHolder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteIcon.setVisibility(View.GONE);
        }

        // The position tag lets the shared listener tell which row's button was tapped. It is set
        // again on each bind because recycled rows change position.
        if (managePanelVisible && actionListener != null) {
            viewHolder.managerPanel.setVisibility(View.VISIBLE);
            viewHolder.managerPanel.findViewById(R.id.delete_btn).setOnClickListener(actionListener);
            viewHolder.managerPanel.findViewById(R.id.delete_btn).setTag(position);
            viewHolder.managerPanel.findViewById(R.id.editor_btn).setOnClickListener(actionListener);
            viewHolder.managerPanel.findViewById(R.id.editor_btn).setTag(position);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    public class PersonalServiceViewHolder {
        CircleImageView headIcon;
        TextView userName;
        TextView title;
        TextView address;
        LinearLayout pictureContainer;
        TextView price;
        TextView remark;
        TextView type;
        TextView favoriteCount;
        TextView viewCount;
        TextView distance;
        ImageView deleteIcon;
        View managerPanel;
    }
}
