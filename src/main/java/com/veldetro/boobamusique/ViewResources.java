package com.veldetro.boobamusique;

/**
 * Attribute arrays of the project's custom views, as aapt generates them in R.
 */
public final class ViewResources
{
    private ViewResources()
    {
    }

    public static final class styleable
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable()
        {
        }
    }
}
