/*
 * Adapts a stored User to the public RaveUser interface, mapping each getter and setter onto a
 * User field of another name. For example, the picture URL maps to pImageUrl, the Rave id to uuid
 * and the real name to name. The wrapped User can be swapped with setUserData. fromJSON parses
 * server JSON through the users manager, which must be a RaveCoreSupport.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.dao.User;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RaveUser over a stored user; setters change the stored copy, to be pushed with pushCurrent.
 */
public class RaveUserImpl implements RaveUser {
    /**
     * Not final: setUserData replaces it, and every accessor reads whichever User is held at call
     * time.
     */
    private User user;

    public RaveUserImpl(User user) {
        this.user = user;
    }

    /** The server's user JSON applied to the stored copy of that user, or to a new one. */
    public static User fromJSON(JSONObject json) throws JSONException {
        // The users manager is cast to RaveCoreSupport, so any other implementation throws
        // ClassCastException here.
        return ((RaveCoreSupport) MidaLor.usersManager).parseIntoCurrentUser(json).user;
    }

    public User getDaoUser() {
        return user;
    }

    public void setUserData(User user) {
        this.user = user;
    }

    @Override
    public RaveUserState getAccountState() {
        // A null state gives NONE. Otherwise the text is upper-cased in the root locale, so the
        // device language cannot change the result, and matched by name. Text matching no constant
        // makes valueOf throw IllegalArgumentException.
        return user.getState() == null ? RaveUserState.NONE : RaveUserState.valueOf(user.getState().toUpperCase(Locale.ROOT));
    }

    @Override public Date getBirthdate() { return user.getBirthdate(); }
    @Override public String getDisplayName() { return user.getDisplayName(); }
    @Override public String getEmail() { return user.getEmail(); }
    @Override public String getFacebookId() { return user.getFbUid(); }
    @Override public String getGender() { return user.getGender(); }
    @Override public String getGooglePlusId() { return user.getGplusUid(); }
    @Override public String getPictureURL() { return user.getPImageUrl(); }
    @Override public String getRaveId() { return user.getUuid(); }
    @Override public String getRealName() { return user.getName(); }
    @Override public String getThirdPartyId() { return user.getThirdPartyId(); }
    @Override public String getTwitterId() { return user.getTwUid(); }
    @Override public String getUsername() { return user.getUsername(); }
    /**
     * True only when the stored state is exactly "anonymous", compared case-sensitively, unlike
     * the upper-casing in getAccountState.
     */
    @Override public boolean isGuest() { return "anonymous".equals(user.getState()); }
    /**
     * The setters change only the wrapped User in memory; nothing is written to the database here.
     */
    @Override public void setBirthdate(Date birthdate) { user.setBirthdate(birthdate); }
    @Override public void setDisplayName(String displayName) { user.setDisplayName(displayName); }
    @Override public void setEmail(String email) { user.setEmail(email); }
    @Override public void setGender(String gender) { user.setGender(gender); }
    @Override public void setPictureURL(String pictureURL) { user.setPImageUrl(pictureURL); }
    @Override public void setRealName(String realName) { user.setName(realName); }
    @Override public void setUsername(String username) { user.setUsername(username); }
}
