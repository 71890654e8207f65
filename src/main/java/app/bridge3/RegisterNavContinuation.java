package app.bridge3;

public final class RegisterNavContinuation extends X3.c_2 {
    public Object result;
    public int label;
    public final AppBridgeHandler owner;

    public RegisterNavContinuation(AppBridgeHandler owner, V3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The result is stored before owner.handle is re-entered.
        this.result = result;
        // the sign bit tells handle() that it is being resumed
        this.label |= 0x80000000;
        return this.owner.handle(null, null, this);
    }
}
