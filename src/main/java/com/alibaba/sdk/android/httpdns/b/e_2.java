/*
 * Holds one host's record with IPv4 and IPv6 address lists of g_2 entries, and renders it as a
 * pipe-separated debug string with labelled fields.
 */
package com.alibaba.sdk.android.httpdns.b;

import java.util.ArrayList;

import app.chat2.Helpers;

public class e_2 {
    public String a;
    public ArrayList<g_2> a_5;
    public String b;
    public ArrayList<g_2> b_4;
    public String host;
    public long id;
    public String m;
    public String n;

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(128);
        buffer.append("[HostRecord]");
        buffer.append(" id:").append(id);
        buffer.append('|').append("host:").append(host);
        buffer.append('|').append("sp:").append(m);
        buffer.append('|').append("time:").append(n);
        buffer.append('|').append("ips:");
        // A null or empty list leaves the label with nothing after it; each entry is appended
        // through its own toString, with no separator between entries.
        if (a_5 != null && a_5.size() > 0) {
            for (g_2 r : a_5) {
                buffer.append(r);
            }
        }
        buffer.append('|').append("ipsv6:");
        if (b_4 != null && b_4.size() > 0) {
            for (g_2 r : b_4) {
                buffer.append(r);
            }
        }
        buffer.append('|').append("extra:").append(a);
        return Helpers.appendAndToString(buffer.append('|').append("cacheKey:"), b, "|");
    }
}
