/*
 * Shows a list of products through a BaseAdapter backed by one List. Callers replace that list
 * with setProducts, extend it with appendProducts or empty it with clearProducts, and each of
 * these refreshes the list. Each row is a ProductViewHolder stored in the view's tag. bind fills
 * the main image, name, price with unit, distance, type with a seller badge, a strip of up to four
 * images, up to three system tags and any number of custom tags. Custom tags beyond the second
 * start hidden, and a "more" control calls toggleTags to show or hide them while turning its icon.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ProductImage;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends BaseAdapter {
    /**
     * May become null if setProducts is given null; getCount then reports 0 and getProduct returns
     * null.
     */
    private List<Product> products = new ArrayList<>();
    private Context context;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    public ProductAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns null only when the list is null; a position outside the list throws from List.get.
     */
    public Product getProduct(int position) {
        return products == null ? null : products.get(position);
    }

    /**
     * Empties the held list in place, which also empties it for any caller still holding the same
     * list.
     */
    public void clearProducts() {
        if (products != null) {
            products.clear();
            notifyDataSetChanged();
        }
    }

    public void setProducts(List<Product> products) {
        // the list handed in may be the one held already; it must not be emptied
        if (products != this.products) {
            clearProducts();
        }

        // The given list is held by reference, not copied, so the caller's later edits show up
        // after the next refresh.
        this.products = products;
        notifyDataSetChanged();
    }

    /**
     * Appending to a null list falls back to setProducts, which adopts morePds itself; otherwise
     * the items are added to the held list.
     */
    public void appendProducts(List<Product> morePds) {
        if (products == null) {
            setProducts(morePds);
        } else {
            products.addAll(morePds);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder viewHolder;

        // New rows are inflated and given a holder, and recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_item, parent, false);
            viewHolder = new ProductViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductViewHolder) convertView.getTag();
        }

        viewHolder.bind(getProduct(position));
        return convertView;
    }

    public class ProductViewHolder {
        /**
         * Fixed slots for up to three system tags, filled in the order the tags arrive.
         */
        TextView[] tagViews;
        /**
         * Four image slots for the product image strip.
         */
        ImageView[] productImages;
        ImageView image;
        TextView name;
        TextView price;
        TextView distance;
        TextView type;
        LinearLayout imageList;
        LinearLayout tagList;

        private View systemTagList;

        private View customTagLayout;
        View tagMoreLayout;

        ImageView tagMoreIcon;

        ProductViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.product_image);
            name = (TextView) v.findViewById(R.id.product_name);
            price = (TextView) v.findViewById(R.id.product_price);
            distance = (TextView) v.findViewById(R.id.product_distance);
            type = (TextView) v.findViewById(R.id.product_type);
            systemTagList = v.findViewById(R.id.system_tag_list);

            tagViews = new TextView[3];
            tagViews[0] = (TextView) v.findViewById(R.id.tag_delivery);
            tagViews[1] = (TextView) v.findViewById(R.id.tag_pay_online);
            tagViews[2] = (TextView) v.findViewById(R.id.tag_receipt);

            imageList = (LinearLayout) v.findViewById(R.id.image_list);

            productImages = new ImageView[4];
            productImages[0] = (ImageView) v.findViewById(R.id.pd_image1);
            productImages[1] = (ImageView) v.findViewById(R.id.pd_image2);
            productImages[2] = (ImageView) v.findViewById(R.id.pd_image3);
            productImages[3] = (ImageView) v.findViewById(R.id.pd_image4);

            customTagLayout = v.findViewById(R.id.custom_tag_layout);
            tagList = (LinearLayout) v.findViewById(R.id.tag_list);

            tagMoreLayout = v.findViewById(R.id.tag_more_layout);
            tagMoreIcon = (ImageView) v.findViewById(R.id.tag_more);
        }

        /**
         * A null item leaves the row as it is.
         */
        private void bind(Product item) {
            if (item == null) {
                return;
            }

            imageLoader.displayImage(item.mainImgPath, image);

            name.setText(item.productName);

            String unitStr = "";

            if (!TextUtils.isEmpty(item.unit)) {
                unitStr = "/" + item.unit;
            }
            // With unit "kg", the formatted price is followed by "/kg"; with no unit, nothing is
            // appended.
            price.setText(AppUtils.formatPrice(item.salePrice.doubleValue()) + unitStr);

            distance.setText(AppUtils.formatDistance(context, item.distance));

            // Authenticated sellers get the shop_auth badge. Others get no badge and the no_auth
            // string after the type name; the badge is cleared explicitly because the row may be
            // recycled.
            if (item.isSellerAuth) {
                type.setText(item.productTypeName);
                type.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shop_auth, 0);
            } else {
                type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                type.setText(item.productTypeName + context.getString(R.string.no_auth));
            }

            // The strip is hidden first and shown only for items whose service pack state is 0 and
            // that have images. Up to four images are loaded, and empty slots become INVISIBLE so
            // they keep their space; 2 images leave slots 3 and 4 blank.
            imageList.setVisibility(View.GONE);
            if (item.getServicePackState() == 0) {
                List<ProductImage> listImgs = item.productImgs;
                if (listImgs != null && listImgs.size() > 0) {
                    imageList.setVisibility(View.VISIBLE);
                    for (int i = 0; i < 4; i++) {
                        if (i < listImgs.size()) {
                            productImages[i].setVisibility(View.VISIBLE);
                            imageLoader.displayImage(listImgs.get(i).fullPath, productImages[i]);
                        } else {
                            productImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            // All three system slots are hidden and the custom tag list is emptied first, so a
            // recycled row shows none of its previous tags.
            if (item.tagServices != null && item.tagServices.size() > 0) {
                tagViews[0].setVisibility(View.GONE);
                tagViews[1].setVisibility(View.GONE);
                tagViews[2].setVisibility(View.GONE);

                tagList.removeAllViews();

                int sysTagCount = 0;
                int customTagCount = 0;
                // Only checked tags count. Tags whose creator is SYSTEM fill the fixed slots until
                // all three are used, and later ones are dropped. Every other tag is inflated into
                // tagList, with only the first two visible.
                for (CustomTag customTag : item.tagServices) {
                    if (customTag.checked) {
                        if ("SYSTEM".equals(customTag.creator)) {
                            if (sysTagCount < tagViews.length) {
                                tagViews[sysTagCount].setText(customTag.userRemark);
                                tagViews[sysTagCount].setVisibility(View.VISIBLE);
                                ++sysTagCount;
                            }
                        } else {
                            // customize
                            View customTagView = createCustomTagView(customTag);
                            if (customTagCount < 2) {
                                customTagView.setVisibility(View.VISIBLE);
                            } else {
                                customTagView.setVisibility(View.GONE);
                            }
                            ++customTagCount;
                        }
                    }
                }

                if (sysTagCount > 0) {
                    systemTagList.setVisibility(View.VISIBLE);
                } else {
                    systemTagList.setVisibility(View.GONE);
                }

                if (customTagCount > 0) {
                    customTagLayout.setVisibility(View.VISIBLE);

                    // With more than two custom tags the list starts collapsed, so the more icon
                    // is reset to rotation 0 and its layout is shown with a click handler that
                    // toggles the rest; 4 tags show 2 and hide 2.
                    if (customTagCount > 2) {
                        // more
                        tagMoreIcon.setRotationX(0);
                        tagMoreLayout.setVisibility(View.VISIBLE);
                        tagMoreLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleTags();
                            }
                        });
                    } else {
                        tagMoreLayout.setVisibility(View.GONE);
                    }
                } else {
                    customTagLayout.setVisibility(View.GONE);
                }
            } else {
                systemTagList.setVisibility(View.GONE);
                customTagLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Inflates one tag row with its remark and icon and appends it to tagList, so a child's
         * index in tagList follows the order of custom tags in bind.
         */
        View createCustomTagView(CustomTag customTag) {
            LinearLayout tagItemView = (LinearLayout) inflater.inflate(R.layout.custom_tag_item, tagList, false);

            ImageView tagIcon = (ImageView) tagItemView.findViewById(R.id.tag_image);
            TextView remark = (TextView) tagItemView.findViewById(R.id.tag_remark);
            remark.setText(customTag.userRemark);
            imageLoader.displayImage(customTag.tagIconPath, tagIcon);
            tagList.addView(tagItemView);
            return tagItemView;
        }

        /**
         * With two or fewer children there is nothing to hide. The third child's visibility stands
         * for the expanded state. If it is visible, children from index 2 on are hidden and the
         * icon turns back to 0; otherwise they are shown and the icon is rotated 180 degrees on
         * the X axis.
         */
        void toggleTags() {
            int childCount = tagList.getChildCount();
            if (childCount <= 2) {
                return;
            }

            // toggle show or hide tags
            boolean isExpanded = tagList.getChildAt(2).getVisibility() == View.VISIBLE;

            for (int i = 2; i < childCount; ++i) {
                View child = tagList.getChildAt(i);
                if (isExpanded) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }

            // set toggle icon
            int rotation = isExpanded ? 0 : 180;
            tagMoreIcon.setRotationX(rotation);
        }
    }
}
