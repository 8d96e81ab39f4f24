/*
 * Performs one HTTP download for Glide. loadData delegates to loadStream, which sends a blocking
 * request built from the GlideUrl's string form and headers. It wraps the response body's byte
 * stream so that the stream carries the declared content length. stream and responseBody are set
 * while loading and read later by cleanup, which closes both. getId returns the GlideUrl's cache
 * key.
 */
package cc.rocket.kylin.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 使用OKHttp实现Glide图片加载
 */
public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    
    private final OkHttpClient client;
    private final GlideUrl glideUrl;
    /**
     * Both stay null until loadStream gets a response, and cleanup skips whichever is still null.
     */
    private InputStream stream;
    private ResponseBody responseBody;
    
    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl glideUrl) {
        this.client = client;
        this.glideUrl = glideUrl;
    }
    
    @Override
    public void cleanup() {
        try {
            // An IOException from closing the stream is swallowed so the body below is still
            // closed.
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        
        if (responseBody != null) {
            responseBody.close();
        }
    }
    
    @Override
    public InputStream loadData(Priority priority) throws IOException {
        return loadStream(priority);
    }
    
    @Override
    public void cancel() {
        // do nothing.
    }
    
    @Override
    public String getId() {
        return glideUrl.getCacheKey();
    }
    
    /**
     * Sends one blocking request with the URL and every header of glideUrl. Throws IOException
     * when response.isSuccessful() is false, with response.code() in the message.
     */
    public InputStream loadStream(Priority priority) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(glideUrl.toStringUrl());
        for (Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        
        Request request = requestBuilder.build();

        // execute() runs the call on the current thread and returns once the response headers
        // arrive; a network failure surfaces as an IOException.
        Response response = client.newCall(request).execute();
        // Kept before the status check so that cleanup() can close the body even when the request
        // failed.
        responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }
        // OkHttp reports -1 when the server gives no length; the value is passed on unchanged.
        long contentLength = responseBody.contentLength();
        stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return stream;
    }
    
}
