/*
 * A JUnit rule that clears the app's static singletons before and after each test, so each test
 * opens its own database.
 */
package com.example

import androidx.lifecycle.ViewModelProvider
import com.example.data.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Gives each test the singletons of a new process: Robolectric keeps static fields from one test
 * to the next while each test gets a new Application and new app files. Closes and forgets the
 * app's database, and the ViewModel factory that holds the previous test's Application.
 */
class FreshProcess : ExternalResource() {
    override fun before() = restart()

    override fun after() = restart()

    fun restart() {
        // The field is reached by reflection. Any stored instance is closed before the field is
        // set to null, which releases the old file's connection.
        val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
