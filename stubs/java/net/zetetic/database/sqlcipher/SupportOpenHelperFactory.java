/*
 * Stand-in for net.zetetic:sqlcipher-android's SupportOpenHelperFactory: its JNI library is built
 * for Android devices and cannot load in the JVM that hosts the app here. Only the members
 * DatabaseManager calls: the constructor with the passphrase and create(config). The database is
 * opened through androidx.sqlite's framework helper (the platform SQLite), which cannot apply the
 * passphrase: every database is a plain, unencrypted SQLite file.
 */
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final byte[] password;

    public SupportOpenHelperFactory(byte[] password) {
        this.password = password; // kept, never applied: the platform SQLite has no key
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
