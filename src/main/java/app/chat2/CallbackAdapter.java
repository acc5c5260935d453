/*
 * Adapts a ResultCallback to ResultCallback3: each result is cast to GroupState and passed to
 * succeed, and each failure goes to fail, whatever value kind holds.
 */
package app.chat2;

public final class CallbackAdapter implements ResultCallback3 {
    public final int kind;

    public final ResultCallback delegate;

    public CallbackAdapter(ResultCallback delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final void onResult(Object result) {
        switch (kind) {
            case 0 -> delegate.succeed((GroupState) result);
            default -> delegate.succeed((GroupState) result);
        }
    }

    @Override
    public final void onFailure(ProtocolException t) {
        switch (kind) {
            case 0 -> delegate.fail(t);
            default -> delegate.fail(t);
        }
    }
}
