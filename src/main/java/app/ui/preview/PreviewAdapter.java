/*
 * Binds a list of page images to grid cells. Each cell is inflated once with its picture's height
 * fixed, then rebound as it scrolls to show the image file at that position and its page number.
 * The cell count is always the list's current size. Both taps and long presses on a cell are
 * passed on as the cell's view to the listener given at construction, which must work out the
 * position itself.
 */
package app.ui.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.LanguageItemListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.evretix.easycamscanner.R;
import com.evretix.easycamscanner.db.Image;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * This adapter shows the pages of one document in a grid, one cell per image with its page number
 */
public
final class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

	/**
	 * The caller's own list, not a copy, so changes it notifies are read from here.
	 */
	private final List<Image> images;
	/**
	 * Height of a cell's picture: half the screen width less the margins on both sides of the
	 * cell. Its width is the grid column's, so a picture never overflows its column.
	 */
	private final int imageSize;
	private final LanguageItemListener listener;

	public PreviewAdapter(List<Image> images, int screenWidth, int marginPx, LanguageItemListener listener) {
		Intrinsics.checkParameterIsNotNull(images, "images");
		Intrinsics.checkParameterIsNotNull(listener, "listener");
		this.images = images;
		// Example: with a 1080 px screen and 16 px margins the height is 1080 / 2 - 32 = 508 px;
		// integer division drops the half pixel on odd widths.
		this.imageSize = screenWidth / 2 - 2 * marginPx;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return this.images.size();
	}

	@Override
	public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Intrinsics.checkParameterIsNotNull(parent, "parent");
		// attachToRoot is false because RecyclerView attaches the cell itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_grid_item_layout, parent, false);
		Intrinsics.checkExpressionValueIsNotNull(view, "view");
		PreviewViewHolder holder = new PreviewViewHolder(view);
		// The height is set once per holder here rather than on bind, since every cell has the
		// same size and a recycled holder keeps it.
		ViewGroup.LayoutParams params = holder.getImageView().getLayoutParams();
		params.height = this.imageSize;
		holder.getImageView().setLayoutParams(params);
		return holder;
	}

	@Override
	public void onBindViewHolder(PreviewViewHolder holder, int position) {
		Intrinsics.checkParameterIsNotNull(holder, "holder");
		// The position must lie within the list; the list may only change together with a matching
		// notify call, or get reads past its end.
		Image image = this.images.get(position);
		File file = new File(image.getFilePath());
		// Keying the cache on the file's modification time makes Glide reload a page that was
		// edited and saved at the same path.
		Glide.with(holder.getImageView()).load(file).signature(new ObjectKey(Long.valueOf(file.lastModified()))).into(holder.getImageView());
		// String.valueOf makes a numeric page number show as text rather than being taken by
		// setText as a string resource id.
		holder.getPageNoTextView().setText(String.valueOf(image.getPageNo()));
		// The cell's own view is reported, so the listener finds its position through the
		// RecyclerView.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PreviewAdapter.this.listener.onItemClicked(view);
			}
		});
		// New listeners are set on every bind, replacing those left from the cell's previous
		// position.
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				PreviewAdapter.this.listener.onItemLongClicked(view);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}

	public static final class PreviewViewHolder extends RecyclerView.ViewHolder {

		private final ImageView imageView;
		private final TextView pageNoTextView;

		/**
		 * Both child views are looked up once per cell and kept, so binding does no view searches;
		 * a layout lacking either id fails here rather than on bind.
		 */
		public PreviewViewHolder(View v) {
			super(v);
			Intrinsics.checkParameterIsNotNull(v, "v");
			View pageImageView = v.findViewById(R.id.pageImageView);
			Intrinsics.checkExpressionValueIsNotNull(pageImageView, "v.findViewById(R.id.pageImageView)");
			this.imageView = (ImageView) pageImageView;
			View pageNoView = v.findViewById(R.id.pageNoTextView);
			Intrinsics.checkExpressionValueIsNotNull(pageNoView, "v.findViewById(R.id.pageNoTextView)");
			this.pageNoTextView = (TextView) pageNoView;
		}

		public final ImageView getImageView() {
			return this.imageView;
		}

		public final TextView getPageNoTextView() {
			return this.pageNoTextView;
		}
	}
}
