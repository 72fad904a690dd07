/*
 * Maps AppDataKey to the APP_DATA_KEY table through RaveDao, which binds and reads columns by
 * position. The Properties ordinals, the array order in toRow and the indices in fromRow must
 * agree, with the id first.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class AppDataKeyDao extends RaveDao<AppDataKey> {
    public static final String TABLENAME = "APP_DATA_KEY";

    public static class Properties {
        /**
         * The ordinal is the column position. Only Key becomes a TEXT column; the Boolean columns
         * are created as INTEGER and hold 0 or 1.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Key = new Property(1, String.class, "key", false, "KEY");
        public static final Property Selected = new Property(2, Boolean.class, "selected", false, "SELECTED");
        public static final Property Rejected = new Property(3, Boolean.class, "rejected", false, "REJECTED");
        public static final Property Unresolved = new Property(4, Boolean.class, "unresolved", false, "UNRESOLVED");
        public static final Property LastSelected = new Property(5, Boolean.class, "lastSelected", false, "LAST_SELECTED");
    }

    public AppDataKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected Object[] toRow(AppDataKey e) {
        // Index 0 must be the id, since RaveDao reads and replaces that slot for the key.
        return new Object[] { e.getId(), e.getKey(), e.getSelected(), e.getRejected(), e.getUnresolved(), e.getLastSelected() };
    }

    @Override
    protected void fromRow(AppDataKey e, Object[] row) {
        // Slots are null where the column was NULL, and the casts pass null through.
        e.setId((Long) row[0]);
        e.setKey((String) row[1]);
        e.setSelected((Boolean) row[2]);
        e.setRejected((Boolean) row[3]);
        e.setUnresolved((Boolean) row[4]);
        e.setLastSelected((Boolean) row[5]);
    }

    @Override
    protected AppDataKey newEntity() {
        return new AppDataKey();
    }
}
