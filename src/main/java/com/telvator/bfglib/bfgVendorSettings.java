/*
 * Gson fills these fields from the vendor's "settings" JSON object, using the keys in
 * @SerializedName, and only getters expose them. A key missing from the JSON leaves its field
 * null, so each getter can return null.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tracking vendor's settings from the startup response, stored under the same names in
 * bfgSettings.
 */
public class bfgVendorSettings {

  @Expose @SerializedName("start_datetime") private String startDatetime;

  @Expose @SerializedName("end_datetime") private String endDatetime;

  @Expose @SerializedName("appVersion") private String appVersion;

  @Expose @SerializedName("api_key1") private String apiKey1;

  @Expose @SerializedName("api_key2") private String apiKey2;

  public String getStartDatetime() {
    return startDatetime;
  }

  public String getEndDatetime() {
    return endDatetime;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getApiKey1() {
    return apiKey1;
  }

  public String getApiKey2() {
    return apiKey2;
  }
}
