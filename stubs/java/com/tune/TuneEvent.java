// Stand-in for the Tune SDK's TuneEvent (not served by a registry): an event and what it was built with.
package com.tune;

import java.util.Date;
import java.util.List;

/**
 * Holds the event name and each value set through the chained with-methods, which return the same
 * event, for the getters to read back; unset fields stay null, or 0 for revenue.
 */
public class TuneEvent {
    private final String eventName;
    private String advertiserRefId;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private Date date1;
    private List<TuneEventItem> eventItems;
    private double revenue;
    private String currencyCode;

    public TuneEvent(String eventName) {
        this.eventName = eventName;
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public TuneEvent withAttribute1(String value) {
        this.attribute1 = value;
        return this;
    }

    public TuneEvent withAttribute2(String value) {
        this.attribute2 = value;
        return this;
    }

    public TuneEvent withAttribute3(String value) {
        this.attribute3 = value;
        return this;
    }

    public TuneEvent withDate1(Date date1) {
        this.date1 = date1;
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        this.eventItems = eventItems;
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public String getAdvertiserRefId() {
        return advertiserRefId;
    }

    public String getAttribute1() {
        return attribute1;
    }

    public String getAttribute2() {
        return attribute2;
    }

    public String getAttribute3() {
        return attribute3;
    }

    public Date getDate1() {
        return date1;
    }

    public List<TuneEventItem> getEventItems() {
        return eventItems;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
