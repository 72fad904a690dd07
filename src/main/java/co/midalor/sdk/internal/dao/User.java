/*
 * Plain entity for one row of the USER table. It holds string fields for ids, names, states and
 * links, three dates and a confirmation flag, all nullable. UserDao moves the fields to and from
 * columns by position. UserDao also attaches each User it loads or inserts to its session, so
 * refresh can reload the row.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * A login server user as stored in the table USER.
 */
public class User {
    /**
     * Database row id, null until an insert sets it through the DAO.
     */
    private Long id;
    private String uuid, username, displayName, email, name, fbUid, gplusUid, twUid, thirdPartyId, state, gender,
            pImageUrl, sourceGameId, sourcePublisherId, usernameState;
    /**
     * Stored as epoch milliseconds in INTEGER columns, and null when the column is NULL.
     */
    private Date birthdate, createAt, updateAt;
    /**
     * Boxed so an unset flag stays null; stored as 0 or 1.
     */
    private Boolean isConfirmed;

    /**
     * Transient runtime link set only through __setDaoSession; it is not a column.
     */
    private transient UserDao myDao;

    public User() {
    }

    void __setDaoSession(DaoSession daoSession) {
        // A null session detaches the entity, after which refresh throws.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    /** Reloads the row; the entity must have been loaded or saved through its DAO. */
    public void refresh() {
        // A User made with new and never loaded or inserted has no DAO and cannot be refreshed.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFbUid() { return fbUid; }
    public void setFbUid(String fbUid) { this.fbUid = fbUid; }
    public String getGplusUid() { return gplusUid; }
    public void setGplusUid(String gplusUid) { this.gplusUid = gplusUid; }
    public String getTwUid() { return twUid; }
    public void setTwUid(String twUid) { this.twUid = twUid; }
    public String getThirdPartyId() { return thirdPartyId; }
    public void setThirdPartyId(String thirdPartyId) { this.thirdPartyId = thirdPartyId; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getPImageUrl() { return pImageUrl; }
    public void setPImageUrl(String pImageUrl) { this.pImageUrl = pImageUrl; }
    public String getSourceGameId() { return sourceGameId; }
    public void setSourceGameId(String sourceGameId) { this.sourceGameId = sourceGameId; }
    public String getSourcePublisherId() { return sourcePublisherId; }
    public void setSourcePublisherId(String sourcePublisherId) { this.sourcePublisherId = sourcePublisherId; }
    public String getUsernameState() { return usernameState; }
    public void setUsernameState(String usernameState) { this.usernameState = usernameState; }
    public Date getBirthdate() { return birthdate; }
    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }
    public Date getCreateAt() { return createAt; }
    public void setCreateAt(Date createAt) { this.createAt = createAt; }
    public Date getUpdateAt() { return updateAt; }
    public void setUpdateAt(Date updateAt) { this.updateAt = updateAt; }
    public Boolean getIsConfirmed() { return isConfirmed; }
    public void setIsConfirmed(Boolean isConfirmed) { this.isConfirmed = isConfirmed; }
}
