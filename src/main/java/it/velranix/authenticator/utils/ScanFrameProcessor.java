package it.velranix.authenticator.utils;

import android.content.Context;
import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import it.velranix.authenticator.fragment.ScanFragment;

/**
 * Looks for a QR code in each camera frame; a decoded one is sent to ScanFragment's receiver as
 * the broadcast ScanBroadcastReceiver.ACTION, addressed to this app only.
 */
public class ScanFrameProcessor implements FrameProcessor {

    private final Context context;
    /**
     * One reader is reused for every frame, which is why it is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    public ScanFrameProcessor(Context context) {
        this.context = context;
    }

    @Override
    public void process(Frame frame) {
        // The first width * height bytes of an NV21 frame are its luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getImage(),
                frame.getWidth(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent intent = new Intent(ScanFragment.ScanBroadcastReceiver.ACTION);
            // Restricting the broadcast to this package keeps the scanned text, which may hold a
            // secret, inside the app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("scanResult", text);
            context.sendBroadcast(intent);
        } catch (ReaderException e) {
            // No QR code in this frame: the next one is tried.
        } finally {
            // reset runs whether or not a code was found, so no state is carried from one frame
            // into the next.
            reader.reset();
        }
    }
}
