package app.browse;

import coroutines.CoroutineScope;
import util.TextUtils2;
import core.CoroutineSingletons;
import continuations.Continuation;
import lambdas.SuspendLambda;
import functions.Function2;

public final class CoroutineStub extends SuspendLambda implements Function2 {
    @Override
    public final Object invoke(Object p1, Object p2) {
        CoroutineScope p1t = (CoroutineScope)p1;
        Continuation p2t = (Continuation)p2;
        return new CoroutineStub(p2t).invokeSuspend(CoroutineSingletons.COROUTINE_SUSPENDED);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new CoroutineStub(completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        TextUtils2.throwOnFailure($result);
        return 0;
    }

    public CoroutineStub(Continuation completion) {
        super(completion);
    }
}
