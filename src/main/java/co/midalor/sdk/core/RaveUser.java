/*
 * Read and write view of a Rave account's profile: its account state and guest flag, ids from
 * linked services, names, email, gender, birthdate and picture. Only seven profile fields have
 * setters; the ids, the account state and the guest flag are read-only here.
 */
package co.midalor.sdk.core;

import java.util.Date;

public interface RaveUser {
    /** The server's account states: "anonymous" (guest), "personalized", "active" (authenticated); NONE if unknown. */
    enum RaveUserState { NONE, ANONYMOUS, PERSONALIZED, ACTIVE }

    RaveUserState getAccountState();
    Date getBirthdate();
    String getDisplayName();
    String getEmail();
    String getFacebookId();
    String getGender();
    String getGooglePlusId();
    String getPictureURL();
    String getRaveId();
    String getRealName();
    String getThirdPartyId();
    String getTwitterId();
    String getUsername();
    boolean isGuest();
    void setBirthdate(Date birthdate);
    void setDisplayName(String displayName);
    void setEmail(String email);
    void setGender(String gender);
    void setPictureURL(String pictureURL);
    void setRealName(String realName);
    void setUsername(String username);
}
