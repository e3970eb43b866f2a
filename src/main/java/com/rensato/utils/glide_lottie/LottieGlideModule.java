/*
 * Plugs a Lottie decoder into Glide so that an InputStream holding JSON becomes a LottieDrawable
 * instead of going to the image decoders. registerComponents prepends an encoder for InputStream
 * sources and a decoder, so Glide tries both before the components it registers itself. The
 * decoder's handles method looks at the start of the stream to pick this path, and decode parses
 * the stream with the Lottie library and hands back a drawable holding the parsed composition.
 */
package com.rensato.utils.glide_lottie;

import android.content.Context;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.module.GlideModule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide decode Lottie JSON files into LottieDrawables, so Drawable loads into a
 * LottieAwareTarget animate. Registered through the manifest (meta-data value "GlideModule").
 */
public class LottieGlideModule implements GlideModule {

    /**
     * Glide keeps its default builder options.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend places these ahead of Glide's own InputStream components, so JSON is claimed
        // before any image decoder tries it.
        registry.prepend(InputStream.class, new LottieSourceEncoder());
        registry.prepend(InputStream.class, LottieDrawable.class, new ResourceDecoder<InputStream, LottieDrawable>() {
            @Override
            public boolean handles(InputStream source, Options options) throws IOException {
                // A Lottie file is JSON: the first non-blank byte is '{'. Images never start so.
                int c;
                do {
                    c = source.read();
                } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
                // A stream that ends while only whitespace has been read returns -1 here and is
                // declined.
                return c == '{';
            }

            @Override
            public Resource<LottieDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
                // Parsing runs synchronously on Glide's decode thread; getValue is null when the
                // JSON is not a valid composition.
                LottieComposition composition = LottieCompositionFactory.fromJsonInputStreamSync(source, null).getValue();
                if (composition == null) {
                    // Throwing lets Glide report a failed load instead of producing an empty
                    // drawable.
                    throw new IOException("Not a Lottie animation");
                }
                LottieDrawable drawable = new LottieDrawable();
                drawable.setComposition(composition);
                // The drawable is wrapped as a plain Glide resource for the target.
                return new SimpleResource<>(drawable);
            }
        });
    }
}
