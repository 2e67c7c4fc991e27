/*
 * Holds one BeaconDBDao built from a private copy of the master's config, set to the requested
 * identity scope.
 */
package com.midarel.cloud;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final BeaconDBDao beaconDBDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps this session's identity scope out of the config that other sessions share.
        // The clone call throws if DaoMaster never registered BeaconDBDao, because get then
        // returns null.
        DaoConfig beaconDBDaoConfig = daoConfigMap.get(BeaconDBDao.class).clone();
        beaconDBDaoConfig.initIdentityScope(type);
        beaconDBDao = new BeaconDBDao(beaconDBDaoConfig, this);
        registerDao(BeaconRecord.class, beaconDBDao);
    }

    public BeaconDBDao getBeaconDBDao() {
        return beaconDBDao;
    }
}
