package com.mivorio.dev661033.app945972;

/**
 * The attribute arrays the custom views read, from the app's declare-styleables.
 */
public final class AppStyleables
{
    public static final class Styleables
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
