package app.navigation2;

import androidx.room.BaseRoomConnectionManager;

/**
 * Case 2 of CalibrationActionRunner's lambda group, moved here verbatim: Room's own driver
 * lambda (BaseRoomConnectionManager internals), which no app code runs and which cannot link
 * against the real library.
 */
final class CalibrationActionRunnerLibraryParts {
    Object viewModel;
    Object context;
    Object callback;

    Object invoke() {
        switch (2) {
            case 2: {
                BaseRoomConnectionManager.DriverWrapper wrapper = (BaseRoomConnectionManager.DriverWrapper)this.context;
                String name = (String)this.callback;
                return BaseRoomConnectionManager.DriverWrapper.a((BaseRoomConnectionManager)this.viewModel, wrapper, name);
            }
            default:
                return null;
        }
    }
}
