package cc.rocket.kylin.glide;

import android.content.Context;
import android.util.Log;

import com.a.a.d.c.d_2;
import com.a.a.g_2;
import com.a.a.h_2;

import d.u;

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
public class OkHttpGlideModule implements com.a.a.f.a_2 {
    
    /** The platform's default trust manager, set by createSslContext and given to OkHttp with its factory. */
    private X509TrustManager trustManager;
    
    /**
     * Builds an SSL context with the default key and trust managers. Returns null when the
     * platform cannot provide or initialise one.
     */
    private SSLContext createSslContext() {
        SSLContext finalContext = null;
        try {
            SSLContext ctx = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验：显式取出默认的TrustManager，与SocketFactory一起交给OkHttp
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            ctx.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            finalContext = ctx;
        } catch (Exception e) {
            Log.e(OkHttpGlideModule.class.getSimpleName(), "ssl出现异常");
        }
        return finalContext;
    }
    
    @Override
    public void a(Context context, h_2 builder) {
        
    }
    
    /**
     * Registers the loader factory for d_2 models producing InputStream, using a client built with
     * this context's socket factory.
     */
    @Override
    public void a(Context context, g_2 glide) {
        final Class<d_2> modelClass = d_2.class;
        final Class<InputStream> inputStreamClass = InputStream.class;
        final u.a_2 clientBuilder = new u.a_2().a(createSslContext().getSocketFactory(), trustManager);
        glide.a(modelClass, inputStreamClass, new OkHttpModelLoader.OkHttpModelLoaderFactory(clientBuilder.b()));
    }
}
