package app.chat2;

import java.util.List;

/**
 * Outcome of one forward batch, in the batch's target order: the targets that got the message and
 * the failures (TargetError) of the others.
 */
public final class ListPair {
    public final List succeeded;
    public final List failed;

    public ListPair(List succeeded, List failed) {
        this.succeeded = succeeded;
        this.failed = failed;
    }
}
