/*
 * Value pairing a command number with an OtaStatus, with equality, hashing and text built from
 * both fields.
 */
package app.ota;

public final class OtaAck {
    public final int command;
    public final OtaStatus status;

    public OtaAck(int command, OtaStatus status) {
        this.command = command;
        this.status = status;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OtaAck)) {
            return false;
        }
        OtaAck otaAck = (OtaAck) other;
        if (this.command != otaAck.command) {
            return false;
        }
        // status is compared by reference, so two acks match only when they hold the same status
        // object and the same command.
        return this.status == otaAck.status;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Command 3 adds 93 to the status hash; a null status makes this throw.
        return this.status.hashCode() + (Integer.hashCode(this.command) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "OtaAck(command=" + this.command + ", status=" + this.status + ')';
    }
}
