package cc.rocket.kylin.glide;

import android.content.Context;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d_2;
import com.a.a.d.c.l;
import com.a.a.d.c.m;

import d.u;

import java.io.InputStream;

/**
 * 使用OKHttp实现Glide图片加载
 */
public class OkHttpModelLoader implements l<d_2, InputStream> {
    
    private final u client;
    
    public OkHttpModelLoader(u client) {
        this.client = client;
    }
    
    /**
     * Width and height are ignored. Each call gets a new fetcher over the same client.
     */
    @Override
    public c_2<InputStream> a(d_2 model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }
    
    /**
     * The no-argument constructor shares one lazily created client across all factories built that
     * way. The other constructor uses the client it is given.
     */
    public static class OkHttpModelLoaderFactory implements m<d_2, InputStream> {
        
        private static volatile u sharedClient;
        private u client;
        
        public OkHttpModelLoaderFactory() {
            this(getOrCreateSharedClient());
        }
        
        public OkHttpModelLoaderFactory(u client) {
            this.client = client;
        }
        
        /**
         * Double-checked locking. The volatile field publishes the instance to other threads, and
         * the lock ensures at most one is created.
         */
        private static u getOrCreateSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpModelLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = new u();
                    }
                }
            }
            return sharedClient;
        }
        
        @Override
        public l<d_2, InputStream> a(Context context, com.a.a.d.c.c_2 multiFactory) {
            return new OkHttpModelLoader(client);
        }
        
        @Override
        public void a() {
        }
    }
    
}
