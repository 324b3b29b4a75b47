/*
 * Lists five document kinds as plain constants with no attached data.
 */
package app.util;

public enum DocumentType {
	AADHAAR, PAN, DRIVING_LICENSE, VOTER_ID, BUSINESS_CARD
}
