/*
 * Pairs an MTS envelope with its endpoint and a KPI flag; this is the unit the event queue stores
 * and resends. inFlight is transient, so it is not saved with the queue, and a reloaded event
 * starts as not in flight.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class bfgReportableEvent implements Serializable{
    private bfgMTSWrapperParams mParams;
    private String mEndpoint;
    private boolean mIsKPI;
    public transient boolean inFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint, boolean isKPI){
        mParams = params;
        mEndpoint = endpoint;
        mIsKPI = isKPI;
    }

    public String getEndpoint(){
        return mEndpoint;
    }

    public bfgMTSWrapperParams getParams(){
        return mParams;
    }

    public boolean isInFlight(){
        return inFlight;
    }

    public boolean isKPI(){
        return mIsKPI;
    }

    public void setEndpoint(String endpoint){
        mEndpoint = endpoint;
    }

    public void setInFlight(boolean inFlight){
        this.inFlight = inFlight;
    }

    public void setIsKPI(boolean isKPI){
        mIsKPI = isKPI;
    }

    public void setParams(bfgMTSWrapperParams params){
        mParams = params;
    }

    /**
     * Serializes only the envelope, not the endpoint or flags, with both exclusion strategies
     * applied.
     */
    public String toJsonString() {
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
                .setExclusionStrategies(new bfgStandardParamsExclusionStrategy())
                .create();

        return gson.toJson(mParams);
    }
}
