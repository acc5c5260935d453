/*
 * Holds the member, administrator and banned lists of an administrator result together with the
 * GroupState they came from. The constructor stores whatever Helpers.unmodifiableCopy returns for
 * each list. parseMembers builds one list from JSON, and a caller can pass the same seen set to
 * several calls so that a user cannot appear in more than one list.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.compat.CompatHelper;

public final class AdministratorResult {
    public final List members;
    public final List administrators;
    public final List bannedMembers;
    public final GroupState source;

    public AdministratorResult(ArrayList members, ArrayList administrators,
                        ArrayList bannedMembers, GroupState source) {
        this.members = Helpers.unmodifiableCopy(members);
        this.administrators = Helpers.unmodifiableCopy(administrators);
        this.bannedMembers = Helpers.unmodifiableCopy(bannedMembers);
        this.source = source;
    }

    /**
     * Each element must be a JSON object, must have exactly the expected role, and must have a
     * user id not yet in seen; otherwise the whole parse throws. An empty array returns an empty
     * list.
     */
    public static ArrayList parseMembers(JSONArray array, MemberRole role, HashSet seen) throws ProtocolException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof JSONObject)) {
                throw CompatHelper.protocolError("Administrator result member must be an object");
            }
            GroupMember member = GroupMember.fromJson((JSONObject) value);
            // seen.add both checks and records the id. For example, if "u1" was parsed as an
            // administrator, a later "u1" in the members array fails here.
            if (member.role != role || !seen.add(member.user.userId)) {
                throw CompatHelper.protocolError("Administrator result member is inconsistent");
            }
            list.add(member);
        }
        return list;
    }
}
