package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the startup response's "tracking" list: a vendor name and its settings.
 */
public class bfgStartupTrackingParams {

  @Expose @SerializedName("vendor") private String vendor;

  @Expose @SerializedName("settings") private bfgVendorSettings setting;

  public String getVendor() {
    return vendor;
  }

  public bfgVendorSettings getSetting() {
    return setting;
  }
}
