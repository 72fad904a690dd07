// Stand-in for the Tune SDK's TuneEventItem (not served by a registry).
package com.tune;

public class TuneEventItem {
    private final String itemname;
    private String attribute1;

    public TuneEventItem(String itemname) {
        this.itemname = itemname;
    }

    public TuneEventItem withAttribute1(String attribute1) {
        this.attribute1 = attribute1;
        return this;
    }

    public String getItemname() {
        return itemname;
    }

    public String getAttribute1() {
        return attribute1;
    }
}
