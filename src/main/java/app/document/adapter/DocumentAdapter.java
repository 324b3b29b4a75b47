/*
 * Shows paged Document rows in a RecyclerView. The diff callback treats two rows as the same item
 * when their document numbers match, and as unchanged when Document.equals holds. Each bind loads
 * the latest image as a thumbnail with Glide and fills in the name, a relative date and the page
 * count. It then wires tap, long-press and share events through to the DocumentListener passed in.
 */
package app.document.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.DocumentListener;
import app.util.DateFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.evretix.easycamscanner.R;
import com.evretix.easycamscanner.db.Document;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * This adapter is used to display the documents data of user on screen
 */
public
final class DocumentAdapter extends PagedListAdapter<Document, DocumentAdapter.DocumentViewHolder> {

	/**
	 * The anonymous click handlers read this through the static getOnItemClickListener accessor.
	 */
	private final DocumentListener listener;
	/**
	 * This is static, so every adapter instance shares one stateless callback.
	 */
	private static final DiffUtil.ItemCallback<Document> DIFF_CALLBACK = new DiffUtil.ItemCallback<Document>() {
		@Override
		public boolean areContentsTheSame(Document oldItem, Document newItem) {
			Intrinsics.checkParameterIsNotNull(oldItem, "oldItem");
			Intrinsics.checkParameterIsNotNull(newItem, "newItem");
			// Content equality relies on Document.equals, so an unchanged row is not rebound.
			return Intrinsics.areEqual(oldItem, newItem);
		}

		@Override
		public boolean areItemsTheSame(Document oldItem, Document newItem) {
			Intrinsics.checkParameterIsNotNull(oldItem, "oldItem");
			Intrinsics.checkParameterIsNotNull(newItem, "newItem");
			// Identity is the document number, compared null-safe, so two documents that both lack
			// a number count as the same item.
			return Intrinsics.areEqual(oldItem.getDocNumber(), newItem.getDocNumber());
		}
	};

	public DocumentAdapter(DocumentListener onItemClickListener) {
		super(DIFF_CALLBACK);
		Intrinsics.checkParameterIsNotNull(onItemClickListener, "onItemClickListener");
		this.listener = onItemClickListener;
	}

	@Override
	public void onBindViewHolder(DocumentViewHolder holder, int position) {

		Intrinsics.checkParameterIsNotNull(holder, "holder");
		// getItem can return null, for instance for a paging placeholder, so every use of document
		// below guards against null.
		Document document = getItem(position);
		String latestImagePath = document != null ? document.getLatestImagePath() : null;
		// A missing path becomes an empty string, because new File(null) would throw a
		// NullPointerException.
		if (latestImagePath == null) {
			latestImagePath = "";
		}
		File file = new File(latestImagePath);
		// The signature is keyed on the file's modification time, so Glide's cache reloads a
		// thumbnail rewritten at the same path. A missing file gives lastModified 0.
		Glide.with(holder.getImageView()).load(file).signature(new ObjectKey(Long.valueOf(file.lastModified()))).into(holder.getImageView());
		holder.getNameTextView().setText(document != null ? document.getDocName() : null);
		// The pattern and the localized "ago" string are passed into formatTimeAgo. The timestamp
		// is null when the document is null.
		holder.getDateTextView().setText(DateFormatter.formatTimeAgo(document != null ? document.getModifiedTimestamp() : null, "dd MMM',' yyyy hh:mm a", holder.getDateTextView().getContext().getString(R.string.ago)));
		// Concatenating with "" makes this a CharSequence, so setText(int) is not taken as a
		// resource id. A null document shows "null".
		holder.getPageNoTextView().setText("" + (document != null ? document.getPageNumber() : null));
		// Each bind replaces the row's handlers, which capture the document bound at this
		// position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOnItemClickListener(DocumentAdapter.this).onItemClicked(document);
			}
		});
		holder.getShareButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The share button reports through onShareClicked.
				getOnItemClickListener(DocumentAdapter.this).onShareClicked(document);
			}
		});

		// Returning true consumes the long press, so the tap handler does not also fire.
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				getOnItemClickListener(DocumentAdapter.this).onItemLongClicked(document);
				return true;
			}
		});
	}

	@Override
	public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Intrinsics.checkParameterIsNotNull(parent, "parent");
		// attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
		// still applies its layout params.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_list_item_layout, parent, false);
		Intrinsics.checkExpressionValueIsNotNull(view, "view");
		return new DocumentViewHolder(view);
	}

	/**
	 * Looks up each child view once per row, so binding does no findViewById calls.
	 */
	public static final class DocumentViewHolder extends RecyclerView.ViewHolder {

		private final ImageView imageView;
		private final TextView nameTextView;
		private final TextView dateTextView;
		private final TextView pageNoTextView;
		private final ImageButton shareButton;


		public DocumentViewHolder(View v) {
			super(v);
			Intrinsics.checkParameterIsNotNull(v, "v");
			View docImageView = v.findViewById(R.id.docImageView);
			Intrinsics.checkExpressionValueIsNotNull(docImageView, "v.findViewById(R.id.docImageView)");
			this.imageView = (ImageView) docImageView;
			View docNameView = v.findViewById(R.id.docNameTextView);
			Intrinsics.checkExpressionValueIsNotNull(docNameView, "v.findViewById(R.id.docNameTextView)");
			this.nameTextView = (TextView) docNameView;
			View dateView = v.findViewById(R.id.dateTextView);
			Intrinsics.checkExpressionValueIsNotNull(dateView, "v.findViewById(R.id.dateTextView)");
			this.dateTextView = (TextView) dateView;
			View pageNoView = v.findViewById(R.id.pageNoTextView);
			Intrinsics.checkExpressionValueIsNotNull(pageNoView, "v.findViewById(R.id.pageNoTextView)");
			this.pageNoTextView = (TextView) pageNoView;
			View shareView = v.findViewById(R.id.shareImageView);
			Intrinsics.checkExpressionValueIsNotNull(shareView, "v.findViewById(R.id.shareImageView)");
			// The share view must be an ImageButton in the layout, or this cast throws
			// ClassCastException.
			this.shareButton = (ImageButton) shareView;

		}

		public final TextView getDateTextView() {
			return this.dateTextView;
		}

		public final TextView getNameTextView() {
			return this.nameTextView;
		}

		public final ImageView getImageView() {
			return this.imageView;
		}

		public final TextView getPageNoTextView() {
			return this.pageNoTextView;
		}

		public final ImageButton getShareButton() {
			return this.shareButton;
		}

	}

	/**
	 * Holds no state. The marker constructor only delegates to the private one.
	 */
	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * This accessor is static and takes the adapter, so the inner listener classes can read the
	 * private field.
	 */
	public static final DocumentListener getOnItemClickListener(DocumentAdapter adapter) {
		return adapter.listener;
	}

}
