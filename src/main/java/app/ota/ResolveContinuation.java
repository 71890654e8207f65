package app.ota;

// Continuation state of OtaUpgradeManager.startOta.
public final class ResolveContinuation extends X3.c_2 {
    public String key;
    public z4.a_2 mutex;
    public int index;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public ResolveContinuation(OtaUpgradeManager manager, V3.c_2 completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets only the sign bit and keeps the low bits; startOta is then re-entered with null
        // arguments and this object.
        this.state |= Integer.MIN_VALUE;
        return this.manager.startOta(null, null, this);
    }
}
