/*
 * Login flag whose only constructor sets isLoggedIn to false. Every instance therefore compares
 * equal, shares one hash code and prints as LoginState(isLoggedIn=false).
 */
package app.bridge3;

public final class LoginState {
    public final boolean isLoggedIn;

    public LoginState() {
        this.isLoggedIn = false;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LoginState)) {
            return false;
        } else {
            LoginState other = (LoginState) o;
            return this.isLoggedIn == other.isLoggedIn;
        }
    }

    @Override
    public final int hashCode() {
        // Uses the same single field as equals, keeping the two consistent.
        return Boolean.hashCode(this.isLoggedIn);
    }

    @Override
    public final String toString() {
        return "LoginState(isLoggedIn=" + this.isLoggedIn + ')';
    }
}
