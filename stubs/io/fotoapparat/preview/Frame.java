/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device): one
 * preview frame, an NV21 image of the given size.
 */
package io.fotoapparat.preview;

public class Frame {

    private final int width;
    private final int height;
    private final byte[] image;

    public Frame(int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImage() {
        return image;
    }
}
