/*
 * Click listener that keeps a Social.Profile and four values fixed at construction, and on every
 * click passes them, with the clicked view, to that profile's toggleFriend method.
 */
package dev.a1chat.nat;

import android.view.View;

import org.json.JSONObject;

public final class FriendToggle implements View.OnClickListener {
    public final Social.Profile profile;
    public final boolean friend;
    public final String uid;
    public final String name;
    public final JSONObject user;

    public FriendToggle(Social.Profile profile, boolean friend, String uid,
            String name, JSONObject user) {
        this.profile = profile;
        this.friend = friend;
        this.uid = uid;
        this.name = name;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        profile.toggleFriend(friend, uid, name, user, view);
    }
}
