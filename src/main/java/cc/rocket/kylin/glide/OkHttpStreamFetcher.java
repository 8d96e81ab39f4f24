package cc.rocket.kylin.glide;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d_2;
import com.a.a.i_2;
import com.a.a.j.b_2;

import d.aa;
import d.u;
import d.x;
import d.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 使用OKHttp实现Glide图片加载
 */
public class OkHttpStreamFetcher implements c_2 {
    
    private final u client;
    private final d_2 glideUrl;
    private InputStream stream;
    private aa responseBody;
    
    public OkHttpStreamFetcher(u client, d_2 glideUrl) {
        this.client = client;
        this.glideUrl = glideUrl;
    }
    
    /**
     * Closes the stream, then the response body. Either may still be null if loadStream never ran
     * or failed early. An IOException from the stream is ignored so the body still gets closed.
     */
    @Override
    public void a() {
        try {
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
    public Object b(i_2 priority) throws IOException {
        return loadStream(priority);
    }
    
    @Override
    public void c() {
        // do nothing.
    }
    
    @Override
    public String b() {
        return glideUrl.d();
    }
    
    /**
     * Sends one blocking request with the URL and every header of glideUrl. Throws IOException
     * when response.c() is false, with response.b() in the message.
     */
    public InputStream loadStream(i_2 priority) throws IOException {
        x.a_2 requestBuilder = new x.a_2().a(glideUrl.b());
        for (Map.Entry<String, String> headerEntry : glideUrl.c().entrySet()) {
            requestBuilder.b(headerEntry.getKey(), headerEntry.getValue());
        }
        
        x request = requestBuilder.c();

        z response = client.a(request).b();
        // Kept before the status check so that a() can close the body even when the request
        // failed.
        responseBody = response.g();
        if (!response.c()) {
            throw new IOException("Request failed with code: " + response.b());
        }
        long contentLength = responseBody.b();
        stream = b_2.a(responseBody.c(), contentLength);
        return stream;
    }
    
}
