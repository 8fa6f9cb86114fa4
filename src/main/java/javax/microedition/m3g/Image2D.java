/*
 * Wraps a natively held 2D image: each constructor gets a long handle from a native create call
 * and hands it to the superclass, and the getters and set pass the inherited cppReference to
 * private static native methods. The constructor taking an AWT Image does most of its work in
 * Java. It waits for the image to load, grabs its pixels as packed ARGB ints, repacks them into
 * bytes laid out for the requested format, and hands them to the same native routine used for raw
 * byte data. The other constructors forward their arguments without Java-side checks, while set
 * checks its region and array before the native call.
 */
package javax.microedition.m3g;

import java.awt.Image;
import java.awt.image.PixelGrabber;

// -----------------------------------------------------------------------
//
// The full-color constructor converts intensity values to grayscale with
// a uniform average of the red, green and blue components
//
// -----------------------------------------------------------------------

public class Image2D extends Object3D
{
    // constants
    public final static int ALPHA            = 96;
    public final static int LUMINANCE        = 97;
    public final static int LUMINANCE_ALPHA  = 98;
    public final static int RGB              = 99;
    public final static int RGBA             = 100;
// -----------------------------------------------------------------------
    public Image2D(int format, Object image)
    {
        super(createImage2D(format, image));
    }

    /**
     * Runs inside the super(...) call, so all validation and pixel conversion finish before the
     * superclass constructor receives a handle, and any exception here aborts construction.
     */
    private static long createImage2D(int format, Object image)
    {
        // A null argument also fails this test, so it yields IllegalArgumentException rather than
        // NullPointerException.
        if(!(image instanceof Image))
            throw new IllegalArgumentException("Non-image passed ot Image2D constructor");

        // ImageIcon waits until the image is loaded, so that its size is known
        Image theImage = new javax.swing.ImageIcon((Image) image).getImage();
        int w = theImage.getWidth(null);
        int h = theImage.getHeight(null);
        int[] plainImage = new int[w * h];

        // With the default color model each grabbed int is 0xAARRGGBB, and a scansize of w puts
        // pixel (x, y) at index y*w + x, the row-major order the loop below walks.
        PixelGrabber grabber = new PixelGrabber(theImage, 0, 0, w, h, plainImage, 0, w);
        boolean grabbed = false;
        try {
            grabbed = grabber.grabPixels();
        } catch (InterruptedException e1) {
            System.err.println("ImageLoader.makeImageFromFile -- interrupted waiting for pixels!");
            // Restores the interrupt flag that the catch cleared, so code further up the call
            // stack can still observe it; the method then throws because grabbed stays false.
            Thread.currentThread().interrupt();
        } catch (Exception e2) {
                System.err.println("ImageLoader.makeImageFromFile -- PixelGrabber exception "+e2.toString());
        }
        // If grabbing is interrupted or fails, no image is built from the partial pixels.
        if (!grabbed)
            throw new IllegalArgumentException("Image pixels could not be grabbed");
        
        // Output buffer sized for the largest (RGBA) format
        byte[] byteImage = new byte[h*w*4]; // RGBA image size

        // fill the image bytes (depending on format requested!!!)
        int byteIndex, pixelIndex, total, argb;
        // Each case must advance pixelIndex by exactly one or the loop never ends.
        byteIndex = pixelIndex = 0;
        // byteIndex advances by the format's bytes per pixel while pixelIndex advances by one; for
        // a 2x2 RGB image, 12 of the 16 allocated bytes are written and the last 4 stay zero.
        total = h*w;
        while( pixelIndex < total ){
            // The format is tested for every pixel, so an unknown value throws
            // IllegalArgumentException on the first pixel, before any byte is stored.
            switch(format)
            {
                // Reorders ARGB into R, G, B, A bytes; the pixel 0x80FF4020 becomes FF 40 20 80.
                case Image2D.RGBA:
                    argb  = plainImage[pixelIndex++];
                    // byte 1: red
                    byteImage[byteIndex++] = (byte) ((argb >> 16) & 0xff);

                    // byte 2: green
                    byteImage[byteIndex++] = (byte) ((argb >> 8) & 0xff);

                    // byte 3: blue
                    byteImage[byteIndex++] = (byte) (argb & 0xff);

                    // byte 4: alpha
                    byteImage[byteIndex++] = (byte) ((argb >> 24) & 0xff);
                    break;

                // Integer division truncates the average: for 0x80FF4020 the gray byte is (255 +
                // 64 + 32) / 3 = 117, followed by the alpha byte 0x80.
                case Image2D.LUMINANCE_ALPHA:
                    argb = plainImage[pixelIndex++];

                    // byte 1: gray color
                    byteImage[byteIndex++] = (byte) (((argb >> 16 & 0xff) + (argb >> 8 & 0xff) + (argb & 0xff))/3);

                    // byte 2: alpha
                    byteImage[byteIndex++] = (byte) ((argb >> 24) & 0xff);
                    break;

                // Drops the alpha byte, so 0x80FF4020 becomes FF 40 20.
                case Image2D.RGB:
                    argb = plainImage[pixelIndex++];

                    // byte 1: red
                    byteImage[byteIndex++] = (byte) ((argb >> 16) & 0xff);

                    // byte 2: green
                    byteImage[byteIndex++] = (byte) ((argb >> 8) & 0xff);

                    // byte 3: blue
                    byteImage[byteIndex++] = (byte) (argb & 0xff);
                    break;
                // Keeps only the top byte of each pixel and discards the color channels.
                case Image2D.ALPHA:
                    argb = plainImage[pixelIndex++];
                    // byte 1: alpha
                    byteImage[byteIndex++] = (byte) ((argb >> 24) & 0xff);
                    break;

                // Uses the same truncating average as LUMINANCE_ALPHA without the alpha byte, so
                // 0x80FF4020 yields the single byte 117.
                case Image2D.LUMINANCE:
                    argb = plainImage[pixelIndex++];
                    // byte 1: gray color
                    byteImage[byteIndex++] = (byte) (((argb >> 16 & 0xff) + (argb >> 8 & 0xff) + (argb & 0xff))/3);
                    break;


                default:
                    throw new IllegalArgumentException("Bad format to Image2D constructor");
            }
        }
        
        // The buffer goes out at its full RGBA length whatever the format, together with the
        // grabbed width and height.
        return createImage2DN(format, w, h, byteImage);
    }

    /**
     * Package-private: wraps a handle that already exists instead of creating a new native image.
     */
    Image2D(long cppReference)
    {
        super(cppReference);        
    }
// -----------------------------------------------------------------------
    public Image2D(int format, int width, int height, byte[] image)
    {
        super(createImage2DN(format, width, height, image));
    }

    private native static long createImage2DN(int format, int w, int h, byte[] image);
// -----------------------------------------------------------------------
    public Image2D(int format, int width, int height, byte[] image, byte[] palette)
    {
        super(createImage2DN(format, width, height, image, palette));
    }

    private native static long createImage2DN(int format, int width, int height, byte[] image, byte[] palette);
// -----------------------------------------------------------------------
    public Image2D(int format, int width, int height)
    {
        super(createImage2DN(format, width, height));
    }

    private native static long createImage2DN(int format, int width, int height);
// -----------------------------------------------------------------------
    public void set(int x, int y, int width, int height, byte[] image)
    {
        // Rejects a negative origin, a non-positive width or height and a null array before
        // crossing to native code; whether the region fits inside the image is left to setN.
        if(x < 0 || y < 0)
            throw new IllegalArgumentException("Position of image2D data not in image");
        if(width <= 0 || height <= 0)
            throw new IllegalArgumentException("Dimension of image2D data not positive");
        if(image == null)
            throw new NullPointerException("Null image data");

        setN(cppReference, x, y, width, height, image);
    }

    private native static void setN(long cppReference, int x, int y, int width, int height, byte[] image);
// -----------------------------------------------------------------------
    public boolean isMutable()
    {
        return isMutableN(cppReference);
    }

    private native static boolean isMutableN(long cppReference);
// -----------------------------------------------------------------------
    public int getFormat()
    {
        return getFormatN(cppReference);
    }

    private native static int getFormatN(long cppReference);
// -----------------------------------------------------------------------
    public int getWidth()
    {
        return getWidthN(cppReference);
    }

    private native static int getWidthN(long cppReference);
// -----------------------------------------------------------------------
    public int getHeight()
    {
        return getHeightN(cppReference);
    }

    private native static int getHeightN(long cppReference);
}
