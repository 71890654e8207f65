/*
 * Handles an activity result inside the camera capture activity, with mode choosing how the
 * Boolean result is read. In mode 0 the Boolean decides whether to launch the camera or give up.
 * In any other mode it reports whether a photo was taken, and the photo file is encoded and passed
 * on. Each path that finishes the activity first completes the static ImagePicker.pickerLocal
 * listener, with null or a picked image, then clears that field.
 */
package app.imagepicker;

import core.Failure;
import app.ui.util.ComposeViewUtils;
import callbacks.ResultCallback;
import com.valvivio.novuto.media.CameraCaptureActivity;
import async.CalibrationResult;
import async.PickListenerImpl;

import java.io.File;

public final class CameraResultCallback implements ResultCallback {
    public final CameraCaptureActivity activity;
    /**
     * Selects the branch in onActivityResult: 0 for a result that gates the camera launch, any
     * other value for the capture result itself.
     */
    public final int mode;

    public CameraResultCallback(CameraCaptureActivity cameraCaptureActivity, int i) {
        this.mode = i;
        this.activity = cameraCaptureActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.mode;
        // The result object must be a Boolean; any other type throws ClassCastException.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (i) {
            case 0: {
                CameraCaptureActivity cameraCaptureActivity = this.activity;
                if (booleanValue) {
                    cameraCaptureActivity.launchCamera();
                    return;
                }
                cameraCaptureActivity.getClass();
                // If no listener is waiting, nothing is notified but the activity still finishes.
                CalibrationResult calibrationResult = ImagePicker.pickerLocal;
                if (calibrationResult != null) {
                    ((PickListenerImpl) calibrationResult).complete(null);
                }
                // Cleared so that a later result cannot complete the same listener a second time.
                ImagePicker.pickerLocal = null;
                cameraCaptureActivity.finish();
                return;
            }
            default: {
                CameraCaptureActivity cameraCaptureActivity = this.activity;
                File file = cameraCaptureActivity.photoFile;
                // A failed capture, a missing file or a file of length 0 all count as no photo.
                // Any leftover file is deleted and the listener gets null.
                if (!booleanValue || file == null || !file.exists() || file.length() == 0) {
                    if (file != null) {
                        file.delete();
                    }
                    CalibrationResult calibrationResult2 = ImagePicker.pickerLocal;
                    if (calibrationResult2 != null) {
                        ((PickListenerImpl) calibrationResult2).complete(null);
                    }
                    ImagePicker.pickerLocal = null;
                    cameraCaptureActivity.finish();
                    return;
                }
                Object pickedImage;
                try {
                    // Any throwable from encoding becomes a Failure, which is then turned into
                    // null, so the listener receives null rather than the exception.
                    pickedImage = ImagePicker.encodeCameraFile(file);
                } catch (Throwable th) {
                    pickedImage = ComposeViewUtils.createFailure(th);
                }
                if (pickedImage instanceof Failure) {
                    pickedImage = null;
                }
                PickedImage pickedImage2 = (PickedImage) pickedImage;
                // The file is deleted whether or not encoding worked, but only after encoding has
                // read it.
                file.delete();
                CalibrationResult calibrationResult3 = ImagePicker.pickerLocal;
                if (calibrationResult3 != null) {
                    ((PickListenerImpl) calibrationResult3).complete(pickedImage2);
                }
                ImagePicker.pickerLocal = null;
                cameraCaptureActivity.finish();
                return;
            }
        }
    }
}
