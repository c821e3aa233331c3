/*
 * OkHttp media type constants for JPEG and WebP, parsed once when the class loads.
 */
package com.valneza.data;

import com.squareup.okhttp.MediaType;

public class MediaTypes {

    public static final MediaType jpeg = MediaType.parse("image/jpeg");
    public static final MediaType webp = MediaType.parse("image/webp");

}
