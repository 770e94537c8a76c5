/*
 * Lets Gson turn a JSON object of analytics parameters into a Bundle. The factory answers only for
 * Bundle types, and its adapter can only read. readBundle walks one object key by key and picks
 * the put method from the next token. It calls itself for nested objects and for each element of
 * an array, so nesting of any depth becomes nested Bundles.
 */
package com.telsatro.firebase;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON object of analytics parameters into a Bundle: strings as String, whole numbers as
 * long, other numbers as double, booleans as boolean, objects as Bundle and arrays of objects as a
 * Bundle array, the form analytics item lists take.
 */
public class AnalyticsBundleTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so Gson asks its
        // other factories.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) {
                // Only reading is supported, so serializing a Bundle through this Gson throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                // A JSON null at the top gives a null Bundle, not an empty one.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return readBundle(in);
            }
        };
    }

    private static Bundle readBundle(JsonReader in) throws IOException {
        Bundle bundle = new Bundle();
        in.beginObject();
        while (in.hasNext()) {
            String key = in.nextName();
            switch (in.peek()) {
                case STRING:
                    bundle.putString(key, in.nextString());
                    break;
                case NUMBER:
                    // The number is read as text so it can be tried as a long first: "2" becomes
                    // long 2, while "1.5" fails Long.parseLong and is stored as double 1.5.
                    String number = in.nextString();
                    try {
                        bundle.putLong(key, Long.parseLong(number));
                    } catch (NumberFormatException e) {
                        bundle.putDouble(key, Double.parseDouble(number));
                    }
                    break;
                case BOOLEAN:
                    bundle.putBoolean(key, in.nextBoolean());
                    break;
                case BEGIN_OBJECT:
                    bundle.putBundle(key, readBundle(in));
                    break;
                case BEGIN_ARRAY:
                    List<Bundle> items = new ArrayList<>();
                    // Each element is read with readBundle, which begins with beginObject, so the
                    // array must hold objects.
                    in.beginArray();
                    while (in.hasNext()) {
                        items.add(readBundle(in));
                    }
                    in.endArray();
                    bundle.putParcelableArray(key, items.toArray(new Bundle[0]));
                    break;
                default:
                    // JSON null and any other token are skipped, which leaves the key out of the
                    // Bundle.
                    in.skipValue();
            }
        }
        in.endObject();
        return bundle;
    }
}
