/*
 * Holds one message's sender, time and body as plain strings.
 */
package kr.co.meldelor.sguard;

public class RowData {

	String sender;
	String when;
	String body;
}
