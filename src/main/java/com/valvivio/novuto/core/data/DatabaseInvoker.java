/*
 * Defers creating one of the database's four DAOs until invoke() runs, and the index fixed at
 * construction picks which one.
 */
package com.valvivio.novuto.core.data;

import kotlin.jvm.functions.Function0;

public final class DatabaseInvoker implements Function0<Object> {
    public final int index;
    public final NovutoDatabase_Impl database;

    public DatabaseInvoker(NovutoDatabase_Impl db, int i) {
        this.index = i;
        this.database = db;
    }

    // Lazily creates the DAO selected by index.
    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                return NovutoDatabase_Impl.createRideDao(database);
            case 1:
                return NovutoDatabase_Impl.createTelemetryDao(database);
            case 2:
                return NovutoDatabase_Impl.createRiderProfileDao(database);
            default:
                // Any index other than 0, 1 or 2, including a negative one, falls through to the
                // posture calibration DAO.
                return NovutoDatabase_Impl.createPostureCalibrationDao(database);
        }
    }
}
