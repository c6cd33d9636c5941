/*
 * Lets Retrofit decode response bodies with jsoniter, reading every body under the one Config
 * given to create.
 */
package com.lormevio.accounting.net;

import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/** Reads API answers with jsoniter under the app's jsoniter config. */
public class JsoniterConverterFactory extends Converter.Factory {
    private final Config config;

    private JsoniterConverterFactory(Config config) {
        this.config = config;
    }

    public static JsoniterConverterFactory create(Config config) {
        return new JsoniterConverterFactory(config);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit to look for another converter when the call asks for a raw
        // ResponseBody.
        if (type == ResponseBody.class) {
            return null;
        }
        // Built once per converter from the declared type, which keeps generic arguments such as
        // those of ApiResponse<T> for decoding.
        final TypeLiteral<?> literal = TypeLiteral.create(type);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws java.io.IOException {
                try {
                    return JsonIterator.deserialize(config, value.bytes(), literal);
                } finally {
                    // Closed in finally so the body is released even when decoding throws.
                    value.close();
                }
            }
        };
    }
}
