package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Leaves the bookkeeping fields of bfgStandardParams (those without @Expose, i.e. "type") out of
 * what is sent.
 */
public class bfgStandardParamsExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == bfgStandardParams.class && f.getAnnotation(Expose.class) == null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
