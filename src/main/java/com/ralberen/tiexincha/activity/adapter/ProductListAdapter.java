/*
 * Feeds product rows to a RecyclerView: onCreateViewHolder inflates a shop_product_list_item row
 * into a ProductViewHolder, and onBindViewHolder looks up the product at that position and has the
 * holder fill in the image, name and price. The product list is shared state that setProducts sets
 * and addProducts grows, and getItemCount reports zero until a list is set. Clicks on a row go
 * from its holder to the ItemClickListener given to the constructor, along with the row's layout
 * position.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.Product;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Product> products;
	private ImageLoader imageLoader;
	private ItemClickListener itemClickListener;
	
	public ProductListAdapter(Context context, ItemClickListener clickListener) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		this.itemClickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createProductHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because onCreateViewHolder only creates ProductViewHolder instances.
		bindProductView( (ProductViewHolder) viewHolder, position);
	}

	public void bindProductView(ProductViewHolder holder, int index) {
		Product p = this.getProduct(index);
		holder.bindProduct(p);
	}
	
	/**
	 * The given list becomes the data source; if a different list was held before, it is emptied
	 * first, so callers must not keep using that old list. Passing in the held list again keeps
	 * its contents.
	 */
	public void setProducts(List<Product> products) {
		// the list handed in may be the one held already; it must not be emptied
		if( this.products != null && this.products != products ) {
			this.products.clear();
			this.products = null;
		}
		this.products = products;
		
	}
	
	/**
	 * This appends to the held list itself, so setProducts must already have stored a non-null
	 * list.
	 */
	public void addProducts(List<Product> products) {
		this.products.addAll(products);
	}
	
	public ProductViewHolder createProductHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.shop_product_list_item, parent, false);
		return new ProductViewHolder(view);
	}
	
	public Product getProduct(int position) {
		return this.products.get(position);
	}
	
	class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
	
		ImageView image;		
		TextView name;
		TextView price;
		
		ProductViewHolder(View itemView) {
			super(itemView);
			image = (ImageView)itemView.findViewById(R.id.product_image);
			name = (TextView) itemView.findViewById(R.id.product_name);
			price = (TextView) itemView.findViewById(R.id.product_price);
			itemView.setOnClickListener( this );
		}
		
		void bindProduct(Product p) {
			if( p == null ) {
				return;
			}
			
			// A product with no image path shows the loading drawable, which also replaces any
			// image left on a recycled row from its earlier binding.
			if( !TextUtils.isEmpty(p.mainImgPath) ) {
				imageLoader.displayImage(p.mainImgPath, image);
			} else {
				image.setImageResource(R.drawable.image_loading);
			}
			
			name.setText(p.productName);
			// The price text is the formatted price, plus "/unit" when a unit is set: a formatted
			// price of 12.00 with unit kg reads 12.00/kg.
			StringBuilder sb = new StringBuilder();
			sb.append(p.formatPrice(context));
			if( !TextUtils.isEmpty(p.unit) ) {
				sb.append("/").append(p.unit);
			}
			price.setText(sb);
			
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored when no listener was given.
			if( ProductListAdapter.this.itemClickListener != null ) {
				ProductListAdapter.this.itemClickListener.onItemClick(v, getLayoutPosition());
			}
		}
	}

}
