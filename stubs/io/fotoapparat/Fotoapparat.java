/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device). There is
 * no camera: each frame given to showFrame goes to the frame processor of every started
 * Fotoapparat, the way a test or a try shows the camera a picture; a stopped one gets nothing.
 */
package io.fotoapparat;

import android.content.Context;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {

    private static final Set<Fotoapparat> STARTED = new CopyOnWriteArraySet<>();

    private final FrameProcessor frameProcessor;

    private Fotoapparat(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public static void showFrame(Frame frame) {
        for (Fotoapparat camera : STARTED) {
            if (camera.frameProcessor != null) {
                camera.frameProcessor.process(frame);
            }
        }
    }

    public void start() {
        STARTED.add(this);
    }

    public void stop() {
        STARTED.remove(this);
    }

    public static class Builder {

        private FrameProcessor frameProcessor;

        /**
         * This and the next three setters ignore their argument; the library uses them to set the
         * view, scaling, lens and focus.
         */
        public Builder into(CameraView view) {
            return this;
        }

        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder lensPosition(Function<Collection<String>, String> selector) {
            return this;
        }

        public Builder focusMode(Function<Collection<String>, String> selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(frameProcessor);
        }
    }
}
