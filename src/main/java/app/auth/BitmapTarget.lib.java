// Library-only parts of app.auth.BitmapTarget (camera-camera2 waitForSessionUpdateId resolver: D(CallbackToFutureAdapter.Completer)),
// moved out of the build: the real camera-camera2 jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 18-18: class line naming the library interface Q.i_2 (CallbackToFutureAdapter.Resolver; now implements ImageCallback only)
public final class BitmapTarget implements ImageCallback, Q.i_2 {

// first-commit lines 29-37: D(Q.h_2): the Resolver's attachCompleter
    @Override
    public Object D(Q.h_2 completer) {
        q.i_2 owner = (q.i_2) target;
        long id = requestId;
        owner.a(new q.f(id, completer));
        // The returned label carries the id; id 7 gives "waitForSessionUpdateId:7".
        return "waitForSessionUpdateId:" + id;
    }

