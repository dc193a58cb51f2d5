/*
 * Wraps an lcdui Image, either built from packed ARGB pixels through fromRgb or passed in
 * directly.
 */
import javax.microedition.lcdui.Image;

public final class RgbImage
{
    /**
     * The flag tells createRGBImage whether to use each pixel's alpha byte; when false, every
     * pixel is opaque.
     */
    public static RgbImage fromRgb( int[] rgb, int width, int height, boolean isfullyPackedAlphaSuppored )
    {
        return new RgbImage( Image.createRGBImage(rgb, width, height, isfullyPackedAlphaSuppored) );
    }
    
    RgbImage( Image imageCreatedFromRgb )
    {
        image = imageCreatedFromRgb;
    }
    
    public RgbImage()
    {
    }
    
    /**
     * Stays null after the no-argument constructor until same-package code assigns it.
     */
    Image image;
}
