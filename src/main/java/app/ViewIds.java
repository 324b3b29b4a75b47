/*
 * Gathers layout view ids as plain static int constants, each copied from the R.id field of the
 * same name, so code can reach them through this one class. The values are taken once when the
 * class initialises, and nothing here depends on the numbers themselves, only on their matching
 * the ids in the layouts. Renaming an id in a layout means renaming the R.id reference here too.
 * The private constructor keeps the class from being instantiated, so it only ever serves as a
 * holder of these constants.
 */
package app;

import com.evretix.easycamscanner.R;

/**
 * View ids that the screens look up by name; each is the R.id of the same name.
 */
public final class ViewIds {
    /**
     * Each value is whatever integer the resource build gives that id; two constants can only be
     * told apart by comparing them to view ids, never by their order or size.
     */
    public static final int appVersionTextView = R.id.appVersionTextView;
    public static final int bwImageView = R.id.bwImageView;
    public static final int bwLinearLayout = R.id.bwLinearLayout;
    public static final int circularProgressIndicator = R.id.circularProgressIndicator;
    public static final int closeImageButton = R.id.closeImageButton;
    public static final int copyButton = R.id.copyButton;
    public static final int copyTextView = R.id.copyTextView;
    public static final int countTextView = R.id.countTextView;
    public static final int emailIdEditText = R.id.emailIdEditText;
    public static final int emailImageButton = R.id.emailImageButton;
    public static final int feedbackEditText = R.id.feedbackEditText;
    public static final int grayImageView = R.id.grayImageView;
    public static final int grayLinearLayout = R.id.grayLinearLayout;
    public static final int imageButton = R.id.imageButton;
    public static final int imageGalleryButton = R.id.imageGalleryButton;
    public static final int latestAppStatusChip = R.id.latestAppStatusChip;
    public static final int magicImageView = R.id.magicImageView;
    public static final int magicLinearLayout = R.id.magicLinearLayout;
    public static final int nudgeLinearLayout = R.id.nudgeLinearLayout;
    public static final int ocrContentTextView = R.id.ocrContentTextView;
    public static final int originalImageView = R.id.originalImageView;
    public static final int originalLinearLayout = R.id.originalLinearLayout;
    public static final int pdfButton = R.id.pdfButton;
    public static final int pdfPasswordButton = R.id.pdfPasswordButton;
    public static final int progressBar = R.id.progressBar;
    public static final int rootView = R.id.rootView;
    public static final int saveButton = R.id.saveButton;
    public static final int sendButton = R.id.sendButton;
    public static final int shareButton = R.id.shareButton;
    public static final int shareTextView = R.id.shareTextView;
    public static final int toolbar = R.id.toolbar;
    public static final int viewPager = R.id.viewPager;
    public static final int websiteImageButton = R.id.websiteImageButton;

    /**
     * Private and empty so no instance is ever made; every member is static.
     */
    private ViewIds() {
    }
}
