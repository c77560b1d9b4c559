/*
 * Turns the server's family JSON into lists of members and invitations, then hands them back in
 * display order or looks a member up by user id. Member and Invite share FamilyItem so one Vector
 * can hold both, and callers tell them apart by getFamilyItemType. fromJSON is the only place that
 * fills the private lists. A missing "members" or "invites" key leaves that list empty.
 */
package com.gallavio.client.source.family;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.Vector;

/**
 * The family as the server describes it: members (userid, firstname, lastname, username,
 * role) and pending invitations (email, status).
 */
public class FamilyModel {

    public static final int TYPE_MEMBER = 0;
    public static final int TYPE_INVITE = 1;

    public abstract static class FamilyItem {
        public abstract int getFamilyItemType();
    }

    public static class Member extends FamilyItem {

        public boolean isOwner;
        public String userId;
        public String firstName;
        public String lastName;
        public String userName;

        public int getFamilyItemType() {
            return TYPE_MEMBER;
        }

        /** First and last name, else the user name, else the user id. */
        public String getVisibleName() {
            // Null parts become empty strings and trim drops the joining space, so firstName "Ann"
            // with a null lastName gives "Ann", while two null parts give "" and fall through to
            // the next choice.
            String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            if (name.length() > 0) {
                return name;
            }
            // An empty user name counts as absent, so the user id is returned as it is, even when
            // it is null.
            return userName != null && userName.length() > 0 ? userName : userId;
        }
    }

    public static class Invite extends FamilyItem {

        private final String email;
        private final String status;

        public Invite(String email, String status) {
            this.email = email;
            this.status = status;
        }

        public int getFamilyItemType() {
            return TYPE_INVITE;
        }

        public String getEmail() {
            return email;
        }

        public String getStatusDescription() {
            return status;
        }
    }

    private final Vector<Member> members = new Vector<Member>();
    private final Vector<Invite> invites = new Vector<Invite>();

    public static FamilyModel fromJSON(JSONObject family) throws JSONException {
        FamilyModel model = new FamilyModel();
        // The has checks keep a missing key from reaching getJSONArray, but a key holding a
        // non-array value still throws JSONException to the caller.
        if (family.has("members")) {
            JSONArray array = family.getJSONArray("members");
            for (int i = 0; i < array.length(); i++) {
                JSONObject m = array.getJSONObject(i);
                Member member = new Member();
                member.userId = m.optString("userid");
                member.firstName = m.optString("firstname");
                member.lastName = m.optString("lastname");
                member.userName = m.optString("username");
                // Only a role of exactly "owner" marks the owner; any other or missing role gives
                // a plain member.
                member.isOwner = "owner".equals(m.optString("role"));
                model.members.addElement(member);
            }
        }
        if (family.has("invites")) {
            JSONArray array = family.getJSONArray("invites");
            for (int i = 0; i < array.length(); i++) {
                JSONObject inv = array.getJSONObject(i);
                model.invites.addElement(new Invite(inv.optString("email"), inv.optString("status")));
            }
        }
        return model;
    }

    /** Members first (owner first), then invitations. */
    public Vector<FamilyItem> getAllFamilyItems() {
        Vector<FamilyItem> items = new Vector<FamilyItem>();
        // Two passes keep the server's order within owners and within the rest, so members [B,
        // A(owner), C] come out as [A, B, C].
        for (Member m : members) {
            if (m.isOwner) {
                items.addElement(m);
            }
        }
        for (Member m : members) {
            if (!m.isOwner) {
                items.addElement(m);
            }
        }
        // Invitations go after all members, in the server's order.
        items.addAll(invites);
        return items;
    }

    /** The member with this user id, or null. */
    public Member getMember(String userId) {
        for (Member m : members) {
            // Members with a null id are skipped and a null argument matches none; if ids repeat,
            // the first match wins.
            if (m.userId != null && m.userId.equals(userId)) {
                return m;
            }
        }
        return null;
    }
}
