/*
 * Holds one greenDAO session over a database, with DAOs for the MPN, Part, Tag and Vehicle
 * entities. The constructor clones each DAO's config from the shared map, gives each clone its own
 * identity scope of the requested type, builds the DAO on it, and registers that DAO for its
 * entity class. The getters return these instances, and clear empties all four identity scopes.
 */
package com.brirarix;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig mPNDaoConfig;
    private final DaoConfig partDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig vehicleDaoConfig;

    private final MPNDao mPNDao;
    private final PartDao partDao;
    private final TagDao tagDao;
    private final VehicleDao vehicleDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same config map; a missing map entry for a DAO class makes the clone call throw.
        mPNDaoConfig = daoConfigMap.get(MPNDao.class).clone();
        mPNDaoConfig.initIdentityScope(type);

        partDaoConfig = daoConfigMap.get(PartDao.class).clone();
        partDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        vehicleDaoConfig = daoConfigMap.get(VehicleDao.class).clone();
        vehicleDaoConfig.initIdentityScope(type);

        mPNDao = new MPNDao(mPNDaoConfig, this);
        partDao = new PartDao(partDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        vehicleDao = new VehicleDao(vehicleDaoConfig, this);

        registerDao(MPN.class, mPNDao);
        registerDao(Part.class, partDao);
        registerDao(Tag.class, tagDao);
        registerDao(Vehicle.class, vehicleDao);
    }
    
    /**
     * Drops cached entity instances so later loads read fresh rows from the database.
     */
    public void clear() {
        mPNDaoConfig.clearIdentityScope();
        partDaoConfig.clearIdentityScope();
        tagDaoConfig.clearIdentityScope();
        vehicleDaoConfig.clearIdentityScope();
    }

    public MPNDao getMPNDao() {
        return mPNDao;
    }

    public PartDao getPartDao() {
        return partDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public VehicleDao getVehicleDao() {
        return vehicleDao;
    }

}
