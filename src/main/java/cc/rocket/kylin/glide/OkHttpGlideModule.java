/*
 * Makes Glide fetch GlideUrl images through OkHttp, with TLS checked against the platform's
 * default trust store. registerComponents calls createSslContext, which stores the default
 * X509TrustManager in the trustManager field and returns an SSLContext built on it. The socket
 * factory and that same trust manager go to OkHttpClient.Builder.sslSocketFactory, so
 * createSslContext has to run before the field is read. The built client is then registered
 * through OkHttpModelLoader's factory. applyOptions leaves Glide's defaults as they are.
 */
package cc.rocket.kylin.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;

import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Glide设定 ，使用OkHttp加载https资源
 */
public class OkHttpGlideModule implements com.bumptech.glide.module.GlideModule {
    
    /** The platform's default trust manager, set by createSslContext and given to OkHttp with its factory. */
    private X509TrustManager trustManager;
    
    private SSLContext createSslContext() {
        SSLContext finalContext = null;
        try {
            SSLContext ctx = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验：显式取出默认的TrustManager，与SocketFactory一起交给OkHttp
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates.
            tmf.init((KeyStore) null);
            trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            // No key managers are given, so no client certificate is presented. The context uses
            // the same trust manager instance that is stored in the field, so OkHttp is handed the
            // one the socket factory checks with.
            ctx.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            finalContext = ctx;
        } catch (Exception e) {
            // The exception is only logged and null is returned; trustManager keeps whatever it
            // held before the failing step.
            Log.e(OkHttpGlideModule.class.getSimpleName(), "ssl出现异常");
        }
        return finalContext;
    }
    
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        
    }
    
    /**
     * Registers the loader factory for GlideUrl models producing InputStream, using a client built with
     * this context's socket factory.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
        // Java evaluates arguments left to right, so createSslContext runs and sets trustManager
        // before the second argument reads it; swapping the two arguments would pass the old field
        // value.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().sslSocketFactory(createSslContext().getSocketFactory(), trustManager);
        glide.register(GlideUrl.class, InputStream.class, new OkHttpModelLoader.OkHttpModelLoaderFactory(clientBuilder.build()));
    }
}
