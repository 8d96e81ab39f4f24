/*
 * Turns GlideUrl models into InputStreams fetched with OkHttp. The nested factory holds one
 * OkHttpClient, either passed in or a lazily created process-wide default, and every loader it
 * builds gets that client. Each loader then creates a new OkHttpStreamFetcher per request, passing
 * it the client and the URL.
 */
package cc.rocket.kylin.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import okhttp3.OkHttpClient;

import java.io.InputStream;

/**
 * 使用OKHttp实现Glide图片加载
 */
public class OkHttpModelLoader implements ModelLoader<GlideUrl, InputStream> {
    
    private final OkHttpClient client;
    
    public OkHttpModelLoader(OkHttpClient client) {
        this.client = client;
    }
    
    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // width and height are not used; the fetcher downloads the whole resource.
        return new OkHttpStreamFetcher(client, model);
    }
    
    public static class OkHttpModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        
        /**
         * volatile so the double-checked creation below publishes a fully built client to other
         * threads.
         */
        private static volatile OkHttpClient sharedClient;
        private OkHttpClient client;
        
        public OkHttpModelLoaderFactory() {
            this(getOrCreateSharedClient());
        }
        
        public OkHttpModelLoaderFactory(OkHttpClient client) {
            this.client = client;
        }
        
        /**
         * The unlocked first check skips locking once the client exists. The second check inside
         * the lock stops two threads that both saw null from each creating a client.
         */
        private static OkHttpClient getOrCreateSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpModelLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = new OkHttpClient();
                    }
                }
            }
            return sharedClient;
        }
        
        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new OkHttpModelLoader(client);
        }
        
        /**
         * Nothing is released here; the client may be the static shared one that other factory
         * instances also use.
         */
        @Override
        public void teardown() {
        }
    }
    
}
