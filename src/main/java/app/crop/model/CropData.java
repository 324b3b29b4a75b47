/*
 * Holds one page's crop state: a rotation, two integer-keyed maps of edge points, a flag for which
 * set is shown, the original bitmap size with its scale factors, and optional recognized text.
 * Only the current points, the shown flag and the text can change after construction. equals and
 * hashCode both cover all nine fields. Mutating an instance that sits as a key in a hash map or
 * set changes its hash and can make it unreachable there.
 */
package app.crop.model;

import android.graphics.PointF;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * This data class is used to cache the actual user-specific crop data like crop points, rotation, etc.
 */
public
final class CropData {

	private float rotation;
	/**
	 * This is replaceable through setCurrentEdgePoints, while the detected points stay fixed once
	 * constructed.
	 */
	private Map<Integer, PointF> currentEdgePoints;
	private Map<Integer, PointF> detectedEdgePoints;
	/**
	 * The flag is only stored; it switches nothing in this class.
	 */
	private boolean isShowingDetectedEdges;
	private int originalBmpWidth;
	private int originalBmpHeight;
	private float widthScaleFactor;
	private float heightScaleFactor;
	/**
	 * The field initializer runs before the constructor body, which then overwrites it.
	 */
	private String detectedText = null;

	public CropData(float rotation, 
            Map<Integer, ? extends PointF> currentEdgePoints, 
            Map<Integer, ? extends PointF> detectedEdgePoints, 
            boolean isShowingDetectedEdges, int originalBmpWidth, int originalBmpHeight
            , float widthScaleFactor, float heightScaleFactor, String detectedText) {
		super();
		this.rotation = rotation;
		// The casts widen the element type unchecked. Each map is stored by reference, so a
		// caller's later changes to it show through here.
		this.currentEdgePoints = (Map<Integer, PointF>) currentEdgePoints;
		this.detectedEdgePoints = (Map<Integer, PointF>) detectedEdgePoints;
		this.isShowingDetectedEdges = isShowingDetectedEdges;
		this.originalBmpWidth = originalBmpWidth;
		this.originalBmpHeight = originalBmpHeight;
		this.widthScaleFactor = widthScaleFactor;
		this.heightScaleFactor = heightScaleFactor;
		this.detectedText = detectedText;
	}

	public final Map<Integer, PointF> getCurrentEdgePoints() {
		return currentEdgePoints;
	}

	public final Map<Integer, PointF> getDetectedEdgePoints() {
		return detectedEdgePoints;
	}

	public final String getDetectedText() {
		return detectedText;
	}

	public final void setDetectedText(String text) {
		detectedText = text;
	}

	public final float getHeightScaleFactor() {
		return heightScaleFactor;
	}

	public final int getOriginalBmpHeight() {
		return originalBmpHeight;
	}

	public final int getOriginalBmpWidth() {
		return originalBmpWidth;
	}

	public final float getRotation() {
		return rotation;
	}

	public final float getWidthScaleFactor() {
		return widthScaleFactor;
	}

	public final boolean isShowingDetectedEdges() {
		return isShowingDetectedEdges;
	}

	public CropData(float rotation,
			Map<Integer, ? extends PointF> currentEdgePoints,
			Map<Integer, ? extends PointF> detectedEdgePoints,
			boolean isShowingDetectedEdges, int originalBmpWidth, int originalBmpHeight,
			float widthScaleFactor, float heightScaleFactor, String detectedText, int mask,
			DefaultConstructorMarker marker) {
		// Default-argument constructor: bit 0x100 of the mask means detectedText was omitted
		this(rotation, currentEdgePoints, detectedEdgePoints, isShowingDetectedEdges, originalBmpWidth,
				originalBmpHeight, widthScaleFactor, heightScaleFactor, (mask & 0x100) != 0 ? null : detectedText);
	}

	/**
	 * The setter replaces the map reference and leaves the old map untouched.
	 */
	public final void setCurrentEdgePoints(Map<Integer, ? extends PointF> edgePoints) {
		currentEdgePoints = (Map<Integer, PointF>) edgePoints;
	}

	public final void setShowingDetectedEdges(boolean showingDetectedEdges) {
		isShowingDetectedEdges = showingDetectedEdges;
	}

	/**
	 * Floats are compared with Float.compare, so NaN equals NaN while 0.0f and -0.0f differ. Maps
	 * and text go through a null-safe equality, so two nulls match.
	 */
	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof CropData) {
				CropData cropData = (CropData) obj;
				// Every one of the nine fields must match for true, including the mutable ones.
				if (Float.compare(rotation, cropData.rotation) == 0 && Intrinsics.areEqual(currentEdgePoints, cropData.currentEdgePoints) && Intrinsics.areEqual(detectedEdgePoints, cropData.detectedEdgePoints) && isShowingDetectedEdges == cropData.isShowingDetectedEdges && originalBmpWidth == cropData.originalBmpWidth && originalBmpHeight == cropData.originalBmpHeight && Float.compare(widthScaleFactor, cropData.widthScaleFactor) == 0 && Float.compare(heightScaleFactor, cropData.heightScaleFactor) == 0 && Intrinsics.areEqual(detectedText, cropData.detectedText)) {
					return true;
				}
				return false;
			}
			return false;
		}
		return true;
	}

	public int hashCode() {
		// The hash folds the fields in declaration order with the multiplier 31, using
		// floatToIntBits to agree with Float.compare in equals. Null maps and text contribute 0.
		// For example, with rotation 0f and null current points, partialHash is (0*31+0)*31 = 0.
		// Integer overflow simply wraps.
		int partialHash = ((Float.floatToIntBits(rotation) * 31) + (currentEdgePoints != null ? currentEdgePoints.hashCode() : 0)) * 31;
		int hash = ((((((partialHash + (detectedEdgePoints != null ? detectedEdgePoints.hashCode() : 0)) * 31 + (isShowingDetectedEdges ? 1 : 0)) * 31 + originalBmpWidth) * 31 + originalBmpHeight) * 31 + Float.floatToIntBits(widthScaleFactor)) * 31 + Float.floatToIntBits(heightScaleFactor)) * 31;
		return hash + (detectedText != null ? detectedText.hashCode() : 0);
	}

	public String toString() {
		// The output prints each map with its own toString, so point contents appear inline.
		return "CropData(rotation=" + rotation + ", currentEdgePoints=" + currentEdgePoints + ", detectedEdgePoints=" + detectedEdgePoints + ", isShowingDetectedEdges=" + isShowingDetectedEdges + ", originalBmpWidth=" + originalBmpWidth + ", originalBmpHeight=" + originalBmpHeight + ", widthScaleFactor=" + widthScaleFactor + ", heightScaleFactor=" + heightScaleFactor + ", detectedText=" + detectedText + ")";
	}

}
