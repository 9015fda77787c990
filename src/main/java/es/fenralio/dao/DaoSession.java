/*
 * Builds one DAO per session for each of the eight entities, all over a shared database. The
 * constructor clones each config from DaoMaster's map and gives the clone its own identity scope,
 * so sessions never share cached entities. It then constructs the DAOs with those configs and
 * registers each one under its entity class, which lets the base session route generic calls by
 * the entity's class. clear empties every per-entity cache, and the getters return the fixed DAO
 * instances.
 */
package es.fenralio.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.SchoolDBData;
import es.fenralio.dao.Message;
import es.fenralio.dao.MessageGroup;
import es.fenralio.dao.User;
import es.fenralio.dao.SocialFeed;
import es.fenralio.dao.SecretFeed;
import es.fenralio.dao.Link;
import es.fenralio.dao.Image;
import es.fenralio.dao.SchoolDBDataDao;
import es.fenralio.dao.MessageDao;
import es.fenralio.dao.MessageGroupDao;
import es.fenralio.dao.UserDao;
import es.fenralio.dao.SocialFeedDao;
import es.fenralio.dao.SecretFeedDao;
import es.fenralio.dao.LinkDao;
import es.fenralio.dao.ImageDao;

// Written by hand in the shape greenDAO 2.1.0 generates.

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Holds one private config clone per DAO. Keeping them as fields lets clear reach each
     * identity scope after construction.
     */
    private final DaoConfig schoolDBDataDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig messageGroupDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig socialFeedDaoConfig;
    private final DaoConfig secretFeedDaoConfig;
    private final DaoConfig linkDaoConfig;
    private final DaoConfig imageDaoConfig;

    /**
     * Each DAO is created once in the constructor and never replaced, so every getter call returns
     * the same instance.
     */
    private final SchoolDBDataDao schoolDBDataDao;
    private final MessageDao messageDao;
    private final MessageGroupDao messageGroupDao;
    private final UserDao userDao;
    private final SocialFeedDao socialFeedDao;
    private final SecretFeedDao secretFeedDao;
    private final LinkDao linkDao;
    private final ImageDao imageDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning is what keeps sessions apart; calling initIdentityScope on the shared map entry
        // would give every session one cache. A DAO class missing from daoConfigMap gives null
        // here, and the clone call then throws.
        schoolDBDataDaoConfig = daoConfigMap.get(SchoolDBDataDao.class).clone();
        schoolDBDataDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        messageGroupDaoConfig = daoConfigMap.get(MessageGroupDao.class).clone();
        messageGroupDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        socialFeedDaoConfig = daoConfigMap.get(SocialFeedDao.class).clone();
        socialFeedDaoConfig.initIdentityScope(type);

        secretFeedDaoConfig = daoConfigMap.get(SecretFeedDao.class).clone();
        secretFeedDaoConfig.initIdentityScope(type);

        linkDaoConfig = daoConfigMap.get(LinkDao.class).clone();
        linkDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        // The DAOs need the configs initialised above, so these lines must follow them. Passing
        // this lets each DAO reach the session that owns it.
        schoolDBDataDao = new SchoolDBDataDao(schoolDBDataDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        messageGroupDao = new MessageGroupDao(messageGroupDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        socialFeedDao = new SocialFeedDao(socialFeedDaoConfig, this);
        secretFeedDao = new SecretFeedDao(secretFeedDaoConfig, this);
        linkDao = new LinkDao(linkDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);

        // Keys are entity classes rather than DAO classes, so a generic call made with a Message
        // object resolves to messageDao.
        registerDao(SchoolDBData.class, schoolDBDataDao);
        registerDao(Message.class, messageDao);
        registerDao(MessageGroup.class, messageGroupDao);
        registerDao(User.class, userDao);
        registerDao(SocialFeed.class, socialFeedDao);
        registerDao(SecretFeed.class, secretFeedDao);
        registerDao(Link.class, linkDao);
        registerDao(Image.class, imageDao);
    }
    
    /**
     * Drops the cached entities from every identity scope without touching the database. Objects
     * loaded afterwards are read fresh from their rows, and objects a caller still holds are no
     * longer the cached instances.
     */
    public void clear() {
        schoolDBDataDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        messageGroupDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        socialFeedDaoConfig.getIdentityScope().clear();
        secretFeedDaoConfig.getIdentityScope().clear();
        linkDaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
    }

    public SchoolDBDataDao getSchoolDBDataDao() {
        return schoolDBDataDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MessageGroupDao getMessageGroupDao() {
        return messageGroupDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public SocialFeedDao getSocialFeedDao() {
        return socialFeedDao;
    }

    public SecretFeedDao getSecretFeedDao() {
        return secretFeedDao;
    }

    public LinkDao getLinkDao() {
        return linkDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

}
