/*
 * Decodes the raw response bytes as UTF-8 into a JSONArray and hands it to the listener, with a
 * cache entry parsed from the headers. Text that does not parse reaches the error listener as a
 * ParseError.
 */
package com.dalvovik.dalvovik.Utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * A GET for a JSON array whose body is read as UTF-8, whatever charset the response names.
 */
public class JsonArrayRequestUTF8 extends JsonArrayRequest {

    public JsonArrayRequestUTF8(String url, Response.Listener<JSONArray> listener,
                                Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley's default parse takes the charset from Content-Type and falls back to
            // ISO-8859-1. That would read each byte of a multi-byte UTF-8 character as its own
            // character.
            return Response.success(new JSONArray(new String(response.data, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Java always supports UTF-8, so in practice only malformed JSON ends here.
            return Response.error(new ParseError(e));
        }
    }
}
