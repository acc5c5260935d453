// Library-only parts of app.ui.PlayerEventHandler (media3-transformer ExoPlayerAssetLoader.PlayerListener: the kind != 0 parts of l(), n(), u()),
// moved out of the build: the real media3-transformer jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 8-8: import used only by u() kind != 0
import F1.k0_2;

// first-commit lines 22-22: import used only by l() kind != 0
import o0.b0_2;

// first-commit lines 24-26: imports used only by the kind != 0 parts
import r0.q_2;
import app.camera.selector.b_2;
import app.camera.selector.B_2;

// first-commit lines 94-112: l(Timeline, int), kind != 0 (onTimelineChanged)
        b_2 listener = (b_2) helper;
        /**
         * The cast owner is read for its field b, and only a value of 1 lets the code go on; once
         * b is set to 2 or 3 below, later calls return here at once.
         */
        q_2 loader = (q_2) owner;
        try {
            if (loader.b != 1) {
                return;
            }
            // A fresh window is passed to s.n with index 0, and only then are its k and m fields
            // read, so the order of these steps matters.
            b0_2 timelineWindow = new b0_2();
            s.n(0, timelineWindow);
            // While k is set, b stays 1 and nothing is reported, so a later call can try again.
            if (!timelineWindow.k) {
                long j = timelineWindow.m;
                // Example: an m of 5000 gives b = 2, while an m of 0, a negative m or
                // -9223372036854775807 gives b = 3; in both cases listener.e receives the raw m.
                loader.b = (j <= 0 || j == -9223372036854775807L) ? 3 : 2;
                listener.e(j);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from any step above goes to listener.f as code 1000 wrapping that
            // exception, so it does not reach the caller.
            listener.f(B_2.a(1000, e));
        }

// first-commit lines 121-139: n(Tracks), kind != 0 (onTracksChanged)
        b_2 listener = (b_2) helper;
        try {
            // The status counts how many of s.a(1) and s.a(2) hold, so it ranges from 0 to 2; if
            // both hold, it is 2.
            int status = s.a(1) ? 1 : 0;
            if (s.a(2)) {
                status++;
            }
            if (status > 0) {
                // Any count above zero is handed to listener.c first, and only then is c0(true)
                // called on the owner's e.
                listener.c(status);
                y_2 player = (y_2) ((q_2) owner).e;
                player.c0(true);
            } else {
                // When neither holds, code 1001 is reported with an IllegalStateException instead.
                listener.f(B_2.a(1001,
                        new IllegalStateException("The asset loader has no track to output.")));
            }
        } catch (RuntimeException e) {
            listener.f(B_2.a(1000, e));
        }

// first-commit lines 196-248: u(PlaybackException), kind != 0 (onPlayerError)

        k0_2 codesByName = B_2.a;
        /**
         * The code is turned into its constant name first, because codesByName is looked up by
         * name and the code sent on comes from that lookup.
         */
        int code = error.a;
        String name;
        switch (code) {
            case 1000: name = "ERROR_CODE_UNSPECIFIED"; break;
            case 1001: name = "ERROR_CODE_REMOTE_ERROR"; break;
            case 1002: name = "ERROR_CODE_BEHIND_LIVE_WINDOW"; break;
            case 1003: name = "ERROR_CODE_TIMEOUT"; break;
            case 1004: name = "ERROR_CODE_FAILED_RUNTIME_CHECK"; break;
            case 2000: name = "ERROR_CODE_IO_UNSPECIFIED"; break;
            case 2001: name = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; break;
            case 2002: name = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"; break;
            case 2003: name = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"; break;
            case 2004: name = "ERROR_CODE_IO_BAD_HTTP_STATUS"; break;
            case 2005: name = "ERROR_CODE_IO_FILE_NOT_FOUND"; break;
            case 2006: name = "ERROR_CODE_IO_NO_PERMISSION"; break;
            case 2007: name = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"; break;
            case 2008: name = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"; break;
            case 3001: name = "ERROR_CODE_PARSING_CONTAINER_MALFORMED"; break;
            case 3002: name = "ERROR_CODE_PARSING_MANIFEST_MALFORMED"; break;
            case 3003: name = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"; break;
            case 3004: name = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"; break;
            case 4001: name = "ERROR_CODE_DECODER_INIT_FAILED"; break;
            case 4002: name = "ERROR_CODE_DECODER_QUERY_FAILED"; break;
            case 4003: name = "ERROR_CODE_DECODING_FAILED"; break;
            case 4004: name = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"; break;
            case 4005: name = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"; break;
            case 5001: name = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"; break;
            case 5002: name = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"; break;
            case 5003: name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"; break;
            case 5004: name = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"; break;
            case 6000: name = "ERROR_CODE_DRM_UNSPECIFIED"; break;
            case 6001: name = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"; break;
            case 6002: name = "ERROR_CODE_DRM_PROVISIONING_FAILED"; break;
            case 6003: name = "ERROR_CODE_DRM_CONTENT_ERROR"; break;
            case 6004: name = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"; break;
            case 6005: name = "ERROR_CODE_DRM_DISALLOWED_OPERATION"; break;
            case 6006: name = "ERROR_CODE_DRM_SYSTEM_ERROR"; break;
            case 6007: name = "ERROR_CODE_DRM_DEVICE_REVOKED"; break;
            case 6008: name = "ERROR_CODE_DRM_LICENSE_EXPIRED"; break;
            case 7000: name = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"; break;
            case 7001: name = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"; break;
            default:
                // A code not listed above gets a placeholder name: 1000000 or more gives custom
                // error code, and anything lower gives invalid error code, so 1234 gives invalid
                // error code.
                name = code >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Unknown names fall back to code 1000
        Object mapped = codesByName.get(name);
        ((b_2) helper).f(B_2.a((Integer) (mapped != null ? mapped : 1000), error));
