// Kinds 1 to 9 of DisposeAction: library dispose callbacks R8 merged into the same class (Compose
// UI's popup and dialog windows, activity-compose's back-press and result-launcher holders, and
// other runtime internals). The app uses the real libraries, so this file stays out of the build
// (held-out.txt); DisposeAction keeps the app's kinds.
package app.navigation2;

import S.j0_2;

import U0.o0_2;

import app.dispatch.x_2;

import androidx.lifecycle.a0_2;

import app.state.K_2;

import java.util.concurrent.CopyOnWriteArrayList;

import m0.D_2;

/**
 * One disposal callback whose effect depends on kind. The target must have the type the kind
 * expects, or the cast throws ClassCastException.
 */
public final class DisposeActionLibraryParts implements D_2 {
    public final int kind;
    public final Object target;

    public DisposeActionLibraryParts(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public void a() {
        switch (this.kind) {
            case 9: {
                r1.s_2 overlay = (r1.s_2)this.target;
                overlay.c();
                a0_2.o(overlay, null);
                overlay.n.removeViewImmediate(overlay);
                return;
            }
            case 8: {
                r1.q_2 dialog = (r1.q_2)this.target;
                dialog.dismiss();
                dialog.g.c();
                return;
            }
            case 7: {
                ((K_2)this.target).l();
                return;
            }
            case 6: {
                // Iterating a CopyOnWriteArrayList walks a snapshot. A cancel() that changes the
                // list does not break the loop.
                for (b.c_2 cancellable : (CopyOnWriteArrayList<b.c_2>)((c.e_2)this.target).b) {
                    cancellable.cancel();
                }
                return;
            }
            case 5: {
                c.a_2 launcherHolder = (c.a_2)this.target;
                e.c_2 launcher = launcherHolder.a;
                Object launched = null;
                if (launcher != null) {
                    launcher.b();
                    launched = R3.v_2.a;
                }
                // A null launcher is the only path that leaves the switch. It reaches the
                // IllegalStateException below.
                if (launched == null) break;
                return;
            }
            case 4: {
                x_2 queue = (x_2)this.target;
                // The count is read once, so c() runs exactly that many times even if a() changes
                // during the loop.
                int count = queue.a();
                for (int i = 0; i < count; ++i) {
                    queue.c();
                }
                return;
            }
            case 3: {
                ((a0.o_2)this.target).d = null;
                return;
            }
            case 2: {
                ((o0_2)this.target).a.invoke();
                return;
            }
            case 1: {
                ((j0_2)this.target).f();
                return;
            }
        }
        throw new IllegalStateException("Launcher has not been initialized".toString());
    }
}
