/*
 * Sends a request of the given method with an optional JSON object body. The answer is parsed as a
 * JSONObject from bytes decoded as UTF-8 and cached according to the response headers.
 */
package com.dalvovik.dalvovik.Utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request for a JSON object whose body is read as UTF-8, whatever charset the response names.
 */
public class JsonUTF8Request extends JsonObjectRequest {

    public JsonUTF8Request(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        // JsonObjectRequest serializes the body and sends none when jsonRequest is null; only the
        // response side is changed here.
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body that is not a JSON object, such as a top-level array, fails here and reaches
            // the error listener as a ParseError.
            return Response.success(new JSONObject(new String(response.data, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
