/*
 * A bottom sheet with four share buttons, each of which forwards its tap to a ShareListener. In
 * onAttach the host context becomes the listener if it implements the interface, and onDetach
 * drops it again. Companion.newInstance stores a document name and number in the arguments.
 * onCreate insists that both are present but does not keep them, so the sheet must be built
 * through newInstance or with the same keys. Button views are looked up through
 * findCachedViewById, which remembers each result in viewCache until onDestroyView empties it.
 */
package app.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.evretix.easycamscanner.R;

import app.ViewIds;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ShareBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    /**
     * Singleton that carries the newInstance factory. It is built through the marker constructor
     * with a null argument.
     */
    public static final ShareBottomSheet.Companion Companion = new ShareBottomSheet.Companion(null);
    /**
     * Null until onAttach receives a context that implements ShareListener, and null again after
     * onDetach.
     */
    private ShareBottomSheet.ShareListener listener;
    /**
     * Maps a view id to a View. It is created lazily on the first lookup.
     */
    private HashMap viewCache;

    /**
     * Lets the anonymous click handlers read the private listener at the moment of the click,
     * rather than capturing whatever value it had when they were registered.
     */
    public static final ShareBottomSheet.ShareListener getListener(ShareBottomSheet bottomSheet) {
        return bottomSheet.listener;
    }

    /**
     * Empties the map but keeps it, so the next lookup refills it from the current view.
     */
    public void _$_clearFindViewByIdCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Drops the listener after super.onDetach(), so later clicks become no-ops and the host context is no
     * longer referenced.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intrinsics.checkNotNull throws a NullPointerException when the arguments bundle or
        // either string is missing. A sheet created with the plain constructor therefore fails
        // here.
        Bundle args = this.getArguments();
        Intrinsics.checkNotNull(args);
        String docName = args.getString("doc_name_key");
        Intrinsics.checkNotNull(docName);
        String docNumber = args.getString("doc_number_key");
        Intrinsics.checkNotNull(docNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // Passes false for attachToRoot because the fragment machinery attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_share_bottom_sheet, container, false);
    }

    /**
     * Every handler reads the listener at click time and null-checks it, because it may never have
     * been set or may already be cleared by onDetach().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // The lookups below happen after onCreateView has returned, so getView() already yields
        // the inflated sheet. Each cast requires that the id refers to a MaterialButton.
        super.onViewCreated(view, savedInstanceState);
        ((MaterialButton)this.findCachedViewById(ViewIds.pdfButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareBottomSheet.ShareListener shareListener = ShareBottomSheet.getListener(ShareBottomSheet.this);
                if (shareListener != null) {
                    shareListener.onPdfClick();
                }

            }
        });
        ((MaterialButton)this.findCachedViewById(ViewIds.imageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareBottomSheet.ShareListener shareListener = ShareBottomSheet.getListener(ShareBottomSheet.this);
                if (shareListener != null) {
                    shareListener.onImageClick();
                }

            }
        });
        ((MaterialButton)this.findCachedViewById(ViewIds.pdfPasswordButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareBottomSheet.ShareListener shareListener = ShareBottomSheet.getListener(ShareBottomSheet.this);
                if (shareListener != null) {
                    shareListener.onPdfPasswordClick();
                }

            }
        });
        ((MaterialButton)this.findCachedViewById(ViewIds.imageGalleryButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareBottomSheet.ShareListener shareListener = ShareBottomSheet.getListener(ShareBottomSheet.this);
                if (shareListener != null) {
                    shareListener.onImageGalleryClick();
                }

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onAttach(context);
        // Any other context leaves the listener null, and every button then does nothing.
        if (context instanceof ShareBottomSheet.ShareListener) {
            this.listener = (ShareBottomSheet.ShareListener)context;
        }

    }

    /**
     * Clears cached views after super.onDestroyView(), so a recreated view is not served stale views from the
     * old one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._$_clearFindViewByIdCache();
    }

    // Looks up a view of this fragment by id and caches the result.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // The map is keyed by the boxed id. A stored null looks the same as a miss, so an id
        // absent from the layout is searched again on each call.
        View cached = (View)this.viewCache.get(id);
        View result = cached;
        if (cached == null) {
            // With no view (before onCreateView or after onDestroyView) this returns null and
            // caches nothing.
            cached = this.getView();
            if (cached != null) {
                cached = cached.findViewById(id);
                this.viewCache.put(id, cached);
                result = cached;
            } else {
                result = null;
            }
        }

        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Both strings are stored under the exact keys onCreate() reads back. Renaming a key on only one
         * side breaks creation.
         */
        public final ShareBottomSheet newInstance(String docName, String docNumber) {
            Intrinsics.checkParameterIsNotNull(docName, "docName");
            Intrinsics.checkParameterIsNotNull(docNumber, "docNumber");
            Bundle bundle = new Bundle();
            bundle.putString("doc_name_key", docName);
            bundle.putString("doc_number_key", docNumber);
            // The values are set as fragment arguments, which the framework saves and restores, so
            // onCreate finds them again after the sheet is recreated.
            ShareBottomSheet sheet = new ShareBottomSheet();
            sheet.setArguments(bundle);
            return sheet;
        }

        /**
         * The marker is ignored; this only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each button calls one method: pdfButton calls onPdfClick, imageButton calls onImageClick,
     * pdfPasswordButton calls onPdfPasswordClick and imageGalleryButton calls onImageGalleryClick.
     */
    public interface ShareListener {
        void onPdfPasswordClick();

        void onImageClick();

        void onImageGalleryClick();

        void onPdfClick();
    }
}
