package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Leaves the device-services-only fields of bfgDeviceInfoParams (those without @Expose) out of MTS
 * events.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == bfgDeviceInfoParams.class && f.getAnnotation(Expose.class) == null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
