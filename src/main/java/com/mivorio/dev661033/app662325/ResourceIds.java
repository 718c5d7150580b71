package com.mivorio.dev661033.app662325;

/**
 * The generated resource ids under the names the views read them by.
 */
final class ResourceIds {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
