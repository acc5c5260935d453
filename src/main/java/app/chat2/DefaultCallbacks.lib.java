// Library-only parts of app.chat2.DefaultCallbacks (media3 Player/AnalyticsListener event callbacks, DefaultAnalyticsCollector
// factory, ListenerSet.IterationFinishedEvent), moved out of the build: the real media3 jars hold this code.
// Lines kept verbatim from the first commit.
    @Override
    public void a(Object input) {
        // Each case casts input to the class it expects, so an input of another class throws
        // ClassCastException at that case's cast before anything else runs; a null input passes
        // every cast.
        switch (type) {
            case 7:
                o0.U_2 player = (o0.U_2) input;
                // Case 7 builds an X.j_2 carrying the text "Player release timed out." and hands
                // it to the player's u method inside a w0.j_2 together with the two integer
                // arguments shown.
                X.j_2 releaseTimeout =
                        new X.j_2("Player release timed out.", 0);
                player.u(new w0.j_2(2, 1003, releaseTimeout));
                return;
            // Case 8 calls g() on the input, taken as an o0.U_2, and does nothing more.
            case 8:
                ((o0.U_2) input).g();
                return;
            // Cases 9 to 23 and 25 to 28 each do only the x0.h_2 cast and return.
            case 9:
                x0.h_2 holder9 = (x0.h_2) input;
                return;
            case 10:
                x0.h_2 holder10 = (x0.h_2) input;
                return;
            case 11:
                x0.h_2 holder11 = (x0.h_2) input;
                return;
            case 12:
                x0.h_2 holder12 = (x0.h_2) input;
                return;
            case 13:
                x0.h_2 holder13 = (x0.h_2) input;
                return;
            case 14:
                x0.h_2 holder14 = (x0.h_2) input;
                return;
            case 15:
                x0.h_2 holder15 = (x0.h_2) input;
                return;
            case 16:
                x0.h_2 holder16 = (x0.h_2) input;
                return;
            case 17:
                x0.h_2 holder17 = (x0.h_2) input;
                return;
            case 18:
                x0.h_2 holder18 = (x0.h_2) input;
                return;
            case 19:
                x0.h_2 holder19 = (x0.h_2) input;
                return;
            case 20:
                x0.h_2 holder20 = (x0.h_2) input;
                return;
            case 21:
                x0.h_2 holder21 = (x0.h_2) input;
                return;
            case 22:
                x0.h_2 holder22 = (x0.h_2) input;
                return;
            case 23:
                x0.h_2 holder23 = (x0.h_2) input;
                return;
            case 25:
                x0.h_2 holder25 = (x0.h_2) input;
                return;
            case 26:
                x0.h_2 holder26 = (x0.h_2) input;
                return;
            case 27:
                x0.h_2 holder27 = (x0.h_2) input;
                return;
            case 28:
                x0.h_2 holder28 = (x0.h_2) input;
                return;
            // There is no case 24, so type 24 and any value outside 7 to 28 land here and get the
            // same x0.h_2 cast.
            default:
                x0.h_2 holder29 = (x0.h_2) input;
        }
    }
    @Override
    public void c(o0.k0_2 event) {
    }

    @Override
    public Object apply_2(Object input) {
        // The input, cast to r0.t_2, is passed to a new x0.c_2, which becomes the result.
        return new x0.c_2((r0.t_2) input);
    }

    @Override
    public void d(Object value, o0.p_2 mediaInfo) {
        x0.h_2 holder = (x0.h_2) value;
    }
