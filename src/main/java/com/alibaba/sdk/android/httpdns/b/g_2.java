/*
 * Holds one address entry linked to a host record by host id, and renders its id, host id, address
 * and ttl as a pipe-separated debug string.
 */
package com.alibaba.sdk.android.httpdns.b;

import app.chat2.Helpers;

public class g_2 {
    public long id;
    public long i;
    public String o;
    public String p;

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(128);
        buffer.append("[IpRecord]");
        buffer.append(" id:").append(id);
        buffer.append('|').append("host_id:").append(i);
        buffer.append('|').append("ip:").append(o);
        return Helpers.appendAndToString(buffer.append('|').append("ttl:"), p, "|");
    }
}
