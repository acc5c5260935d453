/*
 * Orders objects in one of two ways chosen by kind. Kind 0 sorts by a score taken from the target,
 * highest first. Any other kind ranks elements by a class stored in each element.
 */
package app.media.codec;

import B0.H_2;

import android.media.MediaCodec;

import java.util.Comparator;

import app.compat.S_2;

public final class OrderingComparator implements Comparator {
    public final int kind;
    public final Object target;

    public OrderingComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                H_2 scorer = (H_2) this.target;
                // Right minus left makes the order descending. Example: scores 5 for left and 3
                // for right give -2, so left sorts first.
                return scorer.a(right) - scorer.a(left);
            default:
                z.e_2 first = (z.e_2) left;
                z.e_2 second = (z.e_2) right;
                // S_2 outputs sort first, MediaCodec outputs last
                Class firstType = first.a.j;
                // Any class other than these two ranks 1, between them.
                int i = firstType == MediaCodec.class ? 2 : firstType == S_2.class ? 0 : 1;
                Class secondType = second.a.j;
                return i - (secondType == MediaCodec.class ? 2 : secondType == S_2.class ? 0 : 1);
        }
    }
}
