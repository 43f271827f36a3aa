/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device).
 */
package io.fotoapparat.preview;

public interface FrameProcessor {

    void process(Frame frame);
}
