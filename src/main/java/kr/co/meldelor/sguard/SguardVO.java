/*
 * Carries one history table row as plain strings, filled by SguardHistory.showList and read back
 * by its adapter and dialogs.
 */
package kr.co.meldelor.sguard;

import java.io.Serializable;

public class SguardVO implements Serializable{

	/**
	 * Raw column text; callers compare it to "1" or "2" rather than parsing it.
	 */
	private String section;
	private String phoneNo;	
	private String content;
	private String historyTime;	
	/**
	 * Key passed to deleteEvent to remove this row.
	 */
	private String historyNo;
	private String useCk;
	
	public SguardVO() {}

	public void setSection(String section) {
		this.section = section;
	}

	public String getSection() {
		return section;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setHistoryTime(String historyTime) {
		this.historyTime = historyTime;
	}

	public String getHistoryTime() {
		return historyTime;
	}

	public void setHistoryNo(String historyNo) {
		this.historyNo = historyNo;
	}

	public String getHistoryNo() {
		return historyNo;
	}

	public void setUseCk(String useCk) {
		this.useCk = useCk;
	}

	public String getUseCk() {
		return useCk;
	}

}
