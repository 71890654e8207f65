package datastore

import android.content.Context
import com.amap.api.col._3nsl.D2_2
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import M0.c_2
import S1.Q_2
import S1.d_2
import U.k_2

/**
 * This class is a [ReadOnlyProperty] delegate that creates the preferences data store
 * with the given [name] as the filename on first access.
 *
 * The [produceMigrations] is a lambda that will be called on the first usage of the
 * delegate to provide the list of migrations handed to the data store.
 *
 * The data store instance will be cached.
 *
 * @param name [String] name of the preferences file to save the values in
 * @param produceMigrations [Function1] that provides the list of migrations.
 * @param scope [CoroutineScope] the data store is created with.
 */
public class PreferencesDataStoreDelegate(
    private val name: String,
    private val produceMigrations: Function1<Context, List<Any>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, k_2> {
    /**
     * Volatile so a store published under the lock is seen by other threads on the unlocked fast
     * path.
     */
    @Volatile
    private var dataStore: k_2? = null
    private val lock: Any = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): k_2 {
        // Read once into a local so the null check and the return see the same value.
        val localDataStore = dataStore
        if (localDataStore != null) {
            return localDataStore
        }

        // Double-checked: a thread that waited on the lock reuses the store built first, so a
        // delegate only ever creates one instance.
        return synchronized(lock) {
            if (dataStore != null) {
                dataStore!!
            } else {
                // The cached store is built from the application context, not the caller's
                // context.
                val applicationContext = thisRef.applicationContext
                // Migrations are produced only here, once, on first access.
                val migrations = produceMigrations.invoke(applicationContext)
                val produceFile = {
                    DataStoreFile(applicationContext, name)
                }

                val storage = U1.f_2(b5.m_2.a, O4.m_2(2, produceFile))
                val handler = D2_2(7)
                val initializers = c_2.B(d_2(migrations, null))
                val newDataStore = Q_2(storage, initializers, handler, scope)
                val newDataStore1 = k_2(k_2(newDataStore))
                dataStore = newDataStore1
                dataStore!!
            }
        }
    }
}
