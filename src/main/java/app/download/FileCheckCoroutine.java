package app.download;

import java.io.File;

import m0.T_2;

public final class FileCheckCoroutine extends X3.i implements f4.e_2 {
    public final File file;
    public final T_2 state;

    public FileCheckCoroutine(File file, T_2 state, V3.c_2 completion) {
        super(2, completion);
        this.file = file;
        this.state = state;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        return new FileCheckCoroutine(this.file, this.state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        FileCheckCoroutine coroutine =
                (FileCheckCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Only sets true when a file is present. A null file leaves the state untouched, and this
        // never writes false.
        if (this.file != null) {
            this.state.setValue(Boolean.TRUE);
        }
        return R3.v_2.a;
    }
}
