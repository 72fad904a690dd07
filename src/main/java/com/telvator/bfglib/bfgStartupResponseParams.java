/*
 * Holds the startup settings read from a JSON response through Gson, which fills each annotated
 * field from its matching key; the getters and setters then only read or replace those fields,
 * with no checks or conversion.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class bfgStartupResponseParams {

  @Expose @SerializedName("appStoreId") private String appStoreId;

  /**
   * The numeric settings are boxed Integer fields, so a key missing from the JSON leaves null, and
   * unboxing such a getter result into an int throws.
   */
  @Expose @SerializedName("crashAnalytics") private Integer crashAnalytics;

  @Expose private Integer gdnEnabled;

  /**
   * The JSON key uses snake case while the field does not, so the annotation is what links them.
   */
  @Expose @SerializedName("rating_url") private String ratingUrl;

  @Expose @SerializedName("ratingsPrompt") private Integer ratingsPrompt;

  @Expose @SerializedName("reportingPercentage") private Integer reportingPercentage;

  @Expose @SerializedName("reviewUrl") private String reviewUrl;

  @Expose @SerializedName("appStore") private String appStore;

  @Expose @SerializedName("vModeOverride") private String vModeOverride;

  /**
   * Read from the "tracking" key; the initializer leaves an empty list when that key is absent, as
   * Gson uses the no-argument constructor.
   */
  @Expose
  @SerializedName("tracking")
  private List<bfgStartupTrackingParams> vendors = new ArrayList<bfgStartupTrackingParams>();

  @Expose
  @SerializedName("notification")
  private List<bfgStartupNotificationParams> notifications = new ArrayList<bfgStartupNotificationParams>();

  @SerializedName("gdnEnabled")
  public String getAppStoreId() {
    return appStoreId;
  }

  public Integer getCrashAnalytics() {
    return crashAnalytics;
  }

  public Integer getGdnEnabled() {
    return gdnEnabled;
  }

  public List<bfgStartupNotificationParams> getNotifications() {
    return notifications;
  }

  public String getRatingUrl() {
    return ratingUrl;
  }

  public Integer getRatingsPrompt() {
    return ratingsPrompt;
  }

  public Integer getReportingPercentage() {
    return reportingPercentage;
  }

  public String getReviewUrl() {
    return reviewUrl;
  }

  public String getVModeOverride() {
    return vModeOverride;
  }

  /**
   * Returns the held list itself, so a caller's changes alter this object.
   */
  public List<bfgStartupTrackingParams> getVendors() {
    return vendors;
  }

  public void setAppStoreId(String appStoreId) {
    this.appStoreId = appStoreId;
  }

  public void setCrashAnalytics(Integer crashAnalytics) {
    this.crashAnalytics = crashAnalytics;
  }

  public void setGdnEnabled(Integer gdnEnabled) {
    this.gdnEnabled = gdnEnabled;
  }

  public void setNotifications(List<bfgStartupNotificationParams> notifications) {
    this.notifications = notifications;
  }

  public void setRatingUrl(String ratingUrl) {
    this.ratingUrl = ratingUrl;
  }

  public void setRatingsPrompt(Integer ratingsPrompt) {
    this.ratingsPrompt = ratingsPrompt;
  }

  public void setReportingPercentage(Integer reportingPercentage) {
    this.reportingPercentage = reportingPercentage;
  }

  public void setReviewUrl(String reviewUrl) {
    this.reviewUrl = reviewUrl;
  }

  public void setVModeOverride(String vModeOverride) {
    this.vModeOverride = vModeOverride;
  }

  public void setVendors(List<bfgStartupTrackingParams> vendors) {
    this.vendors = vendors;
  }
}
