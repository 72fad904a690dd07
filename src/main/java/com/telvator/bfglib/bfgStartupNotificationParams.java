/*
 * Holds one startup notification's fields as read from JSON with Gson. Each field's
 * @SerializedName gives its JSON key, and @Expose lets Gson include the field when the builder
 * excludes fields lacking that annotation. Date-times are kept as the raw strings from the
 * payload, and nothing here parses or checks them. toString gives a multi-line text summary of
 * most fields.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgStartupNotificationParams {
	/**
	 * Declared as int, so Gson reads the JSON value as a number.
	 */
	@SerializedName(value = "messageId")
	@Expose
	private int messageId;
	
	@SerializedName(value = "name")
	@Expose
	private String name;
	
	@SerializedName(value = "title")
	@Expose
	private String title;

	@SerializedName(value = "message")
	@Expose
	private String message;

	@SerializedName(value = "cancelButtonTitle")
	@Expose
	private String cancelButtonTitle;

	@SerializedName(value = "otherButtonTitle")
	@Expose
	private String otherButtonTitle;

	@SerializedName(value = "otherButtonLinkType")
	@Expose
	private String otherButtonLinkType;

	@SerializedName(value = "otherButtonLink")
	@Expose
	private String otherButtonLink;

	@SerializedName(value = "language")
	@Expose
	private String language;

	/**
	 * Kept as an int rather than a boolean, so the JSON value is read as a number.
	 */
	@SerializedName(value = "showOnce")
	@Expose
	private int showOnce;

	/**
	 * Kept as text exactly as received; comparing or parsing it is left to the code that uses this
	 * object.
	 */
	@SerializedName(value = "startDateTime")
	@Expose
	private String startDateTime;

	@SerializedName(value = "endDateTime")
	@Expose
	private String endDateTime;

	@SerializedName(value = "lastModifiedDateTime")
	@Expose
	private String lastModifiedDateTime;

	public String getCancelButtonTitle() {
		return cancelButtonTitle;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public String getLanguage() {
		return language;
	}

	public String getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getName() {
		return name;
	}

	public String getOtherButtonLink() {
		return otherButtonLink;
	}

	public String getOtherButtonLinkType() {
		return otherButtonLinkType;
	}

	public String getOtherButtonTitle() {
		return otherButtonTitle;
	}

	public int getShowOnce() {
		return showOnce;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public String getTitle() {
		return title;
	}

	public void setCancelButtonTitle(String cancelButtonTitle) {
		this.cancelButtonTitle = cancelButtonTitle;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLastModifiedDateTime(String lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public void setMessage(String message) {
		this.message = message;

	}

	public void setMessageId(int messageId) {
	}

	public void setName(String name) {
		this.name = name;

	}

	public void setOtherButtonLink(String otherButtonLink) {
		this.otherButtonLink = otherButtonLink;
	}

	public void setOtherButtonLinkType(String otherButtonLinkType) {
		this.otherButtonLinkType = otherButtonLinkType;

	}

	public void setOtherButtonTitle(String otherButtonTitle) {
		this.otherButtonTitle = otherButtonTitle;
	}

	public void setShowOnce(int showOnce) {
		this.showOnce = showOnce;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
    /**
     * Each line ends with System.lineSeparator(), and a blank line follows the last one. The
     * button title, link and link-type fields are not included.
     */
    @Override
    public String toString() 
    {
        String message = "Notificaton Info" + System.lineSeparator();

        message += "Id: [" + getMessageId() + "]" + System.lineSeparator();
        message += "Name: [" + getName() + "]" + System.lineSeparator();
        message += "Title: [" + getTitle() + "]" + System.lineSeparator();
        message += "Message: [" + getMessage() + "]" + System.lineSeparator();
        message += "Lang: [" + getLanguage() + "]" + System.lineSeparator();
        message += "StartDate: [" + getStartDateTime() + "]" + System.lineSeparator();
        message += "EndDate: [" + getEndDateTime() + "]" + System.lineSeparator();
        message += "LastModifiedDate: [" + getLastModifiedDateTime()+ "]" + System.lineSeparator();
        message += "ShowOnce: [" +  getShowOnce() + "]" + System.lineSeparator();
        
        message += System.lineSeparator();
        return message;
    }
}
