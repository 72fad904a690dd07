/*
 * Maps User to the USER table through RaveDao's positional binding. The Properties ordinals, the
 * order of values in toRow and the indices read in fromRow cover the same twenty positions, with
 * the id at 0. It keeps its session so every User it attaches can reach this DAO again for
 * refresh.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class UserDao extends RaveDao<User> {
    public static final String TABLENAME = "USER";

    /**
     * Held so attachEntity can hand the session to each User.
     */
    private final DaoSession daoSession;

    public static class Properties {
        /**
         * The ordinal is the value's position in the row array; a new property needs the same
         * index in toRow and fromRow.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public static final Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public static final Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public static final Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public static final Property Name = new Property(5, String.class, "name", false, "NAME");
        public static final Property FbUid = new Property(6, String.class, "fbUid", false, "FB_UID");
        public static final Property GplusUid = new Property(7, String.class, "gplusUid", false, "GPLUS_UID");
        public static final Property TwUid = new Property(8, String.class, "twUid", false, "TW_UID");
        public static final Property ThirdPartyId = new Property(9, String.class, "thirdPartyId", false, "THIRD_PARTY_ID");
        public static final Property State = new Property(10, String.class, "state", false, "STATE");
        public static final Property Gender = new Property(11, String.class, "gender", false, "GENDER");
        public static final Property PImageUrl = new Property(12, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public static final Property SourceGameId = new Property(13, String.class, "sourceGameId", false, "SOURCE_GAME_ID");
        public static final Property SourcePublisherId = new Property(14, String.class, "sourcePublisherId", false, "SOURCE_PUBLISHER_ID");
        public static final Property UsernameState = new Property(15, String.class, "usernameState", false, "USERNAME_STATE");
        /**
         * Date properties become INTEGER columns of epoch milliseconds, which RaveDao turns back
         * into Date because of their declared type.
         */
        public static final Property Birthdate = new Property(16, Date.class, "birthdate", false, "BIRTHDATE");
        public static final Property CreateAt = new Property(17, Date.class, "createAt", false, "CREATE_AT");
        public static final Property UpdateAt = new Property(18, Date.class, "updateAt", false, "UPDATE_AT");
        /**
         * Stored as 0 or 1; a NULL column reads back as null, not false.
         */
        public static final Property IsConfirmed = new Property(19, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    protected Object[] toRow(User e) {
        // Index 0 must be the id, since RaveDao's getKey and updateKeyAfterInsert read and replace
        // that slot.
        return new Object[] { e.getId(), e.getUuid(), e.getUsername(), e.getDisplayName(), e.getEmail(), e.getName(), e.getFbUid(),
                e.getGplusUid(), e.getTwUid(), e.getThirdPartyId(), e.getState(), e.getGender(), e.getPImageUrl(), e.getSourceGameId(),
                e.getSourcePublisherId(), e.getUsernameState(), e.getBirthdate(), e.getCreateAt(), e.getUpdateAt(), e.getIsConfirmed() };
    }

    @Override
    protected void fromRow(User e, Object[] r) {
        // Each cast relies on RaveDao having built the slot from the Property type at the same
        // index; a mismatch fails here with ClassCastException.
        e.setId((Long) r[0]);
        e.setUuid((String) r[1]);
        e.setUsername((String) r[2]);
        e.setDisplayName((String) r[3]);
        e.setEmail((String) r[4]);
        e.setName((String) r[5]);
        e.setFbUid((String) r[6]);
        e.setGplusUid((String) r[7]);
        e.setTwUid((String) r[8]);
        e.setThirdPartyId((String) r[9]);
        e.setState((String) r[10]);
        e.setGender((String) r[11]);
        e.setPImageUrl((String) r[12]);
        e.setSourceGameId((String) r[13]);
        e.setSourcePublisherId((String) r[14]);
        e.setUsernameState((String) r[15]);
        // Dates arrive already built from the stored milliseconds, or null for a NULL column.
        e.setBirthdate((Date) r[16]);
        e.setCreateAt((Date) r[17]);
        e.setUpdateAt((Date) r[18]);
        e.setIsConfirmed((Boolean) r[19]);
    }

    @Override
    protected User newEntity() {
        return new User();
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Runs after greenDAO's own attach, so each User this DAO attaches gets the session and
        // can refresh itself.
        entity.__setDaoSession(daoSession);
    }
}
