package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Read-only RaveUser view over a server JSON object. The object is stored by reference, not
 * copied, and every setter does nothing.
 */
public class RaveJSONBackedUser implements RaveUser {

    protected JSONObject userData;
    
    RaveJSONBackedUser(JSONObject object) {
        userData = object;
    }

    @Override
    public RaveUserState getAccountState() {
        // The state string is upper-cased and matched against the enum by name. An empty value
        // gives NONE, and a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        String state = userData.optString("state");
        return state != null && !state.isEmpty() ? RaveUserState.valueOf(state.toUpperCase(Locale.ROOT)) : RaveUserState.NONE;
    }

    @Override
    public Date getBirthdate() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getDisplayName() {
        // optString gives an empty string rather than null when the key is absent. The same
        // applies to the other optString getters.
        return userData.optString("display_name");
    }

    @Override
    public String getEmail() {
        return userData.optString("email");
    }

    @Override
    public String getFacebookId() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getGender() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getGooglePlusId() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getPictureURL() {
        return userData.optString("profile_image_url");
    }

    @Override
    public String getRaveId() {
        return userData.optString("uuid");
    }

    @Override
    public String getRealName() {
        return userData.optString("name");
    }

    @Override
    public String getThirdPartyId() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getTwitterId() {
        // Not provided by the backing JSON
        return null;
    }

    @Override
    public String getUsername() {
        return userData.optString("username");
    }

    /**
     * Always false, even when the account state is anonymous.
     */
    @Override
    public boolean isGuest() {
        // Not provided by the backing JSON
        return false;
    }

    @Override
    public void setBirthdate(Date birthdate) {
        // Read only

    }

    @Override
    public void setDisplayName(String displayName) {
        // Read only

    }

    @Override
    public void setEmail(String email) {
        // Read only

    }

    @Override
    public void setGender(String gender) {
        // Read only

    }

    @Override
    public void setPictureURL(String pictureURL) {
        // Read only

    }

    @Override
    public void setRealName(String realName) {
        // Read only

    }

    @Override
    public void setUsername(String username) {
        // Read only

    }

}
