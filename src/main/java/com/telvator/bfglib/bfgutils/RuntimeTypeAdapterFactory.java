/*
 * Lets Gson store a value declared as the base type and read it back as its real subclass.
 * registerSubtype records each subclass under its simple name. Gson calls create for each type it
 * needs, and this factory answers only for the exact base type, building one delegate adapter per
 * registered subtype. Writing tags the subtype's JSON with its name, and reading looks that name
 * up and hands the tree to the matching delegate. Register every subtype before the Gson instance
 * first asks for the base type's adapter, because the delegate map is built at that moment.
 */
package com.telvator.bfglib.bfgutils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads (and writes) a value declared as the base type as the registered subtype its JSON object
 * names: the field "type" holds the subtype's simple class name.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String TYPE_FIELD = "type";
    private final Class<T> mBaseType;
    /**
     * Keyed by getSimpleName, so two subclasses with the same simple name in different packages
     * collide, and the later registration replaces the earlier one.
     */
    private final Map<String, Class<?>> mSubtypes = new HashMap<String, Class<?>>();

    private RuntimeTypeAdapterFactory(Class<T> baseType) {
        mBaseType = baseType;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<T>(baseType);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
        mSubtypes.put(subtype.getSimpleName(), subtype);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Returning null tells Gson this factory does not handle the type, so a subtype requested
        // directly still gets Gson's ordinary adapter.
        if (type.getRawType() != mBaseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> delegates = new HashMap<String, TypeAdapter<?>>();
        for (Map.Entry<String, Class<?>> entry : mSubtypes.entrySet()) {
            // getDelegateAdapter skips this factory, so each subtype uses its own reflective
            // adapter and this code never calls itself.
            delegates.put(entry.getKey(), gson.getDelegateAdapter(this, TypeToken.get(entry.getValue())));
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<R>() {
            @Override
            @SuppressWarnings("unchecked")
            public R read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                JsonElement label = element.getAsJsonObject().get(TYPE_FIELD);
                // A missing "type" field and an unregistered name both leave delegate null and end
                // in the JsonParseException below.
                TypeAdapter<R> delegate = label == null ? null : (TypeAdapter<R>) delegates.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("Cannot read " + mBaseType.getSimpleName() + " of type " + label);
                }
                return delegate.fromJsonTree(element);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                String label = value.getClass().getSimpleName();
                TypeAdapter<R> delegate = (TypeAdapter<R>) delegates.get(label);
                if (delegate == null) {
                    throw new JsonParseException("Cannot write unregistered type " + label);
                }
                JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                // The check keeps an existing "type" field, such as the one bfgStandardParams
                // already serialises, instead of adding a second one.
                if (!object.has(TYPE_FIELD)) {
                    object.addProperty(TYPE_FIELD, label);
                }
                elementAdapter.write(out, object);
            }
        };
    }
}
