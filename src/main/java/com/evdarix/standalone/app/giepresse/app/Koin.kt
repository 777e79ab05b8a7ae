/*
 * Builds the app's dependency graph with Koin: four modules declare the connectivity and
 * navigation helpers, the web service clients, the view models and the Room database, and start()
 * registers them under the application context. Definitions are resolved lazily by type through
 * get(), so each constructor argument must match some definition in one of these modules. start()
 * has to run before anything is resolved.
 */
package com.evdarix.standalone.app.giepresse.app

import android.app.Application
import androidx.room.Room
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration
import com.evdarix.standalone.app.giepresse.db.AppDatabase
import com.evdarix.standalone.app.giepresse.db.TokenDatabase
import com.evdarix.standalone.app.giepresse.db.TokenDatabaseImpl
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserDatabaseImpl
import com.evdarix.standalone.app.giepresse.viewmodel.KioskViewModel
import com.evdarix.standalone.app.giepresse.viewmodel.MyPurchasesViewModel
import com.evdarix.standalone.app.giepresse.ws.EneideTokenProvider
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServicesWrapper
import com.evdarix.standalone.app.giepresse.ws.ElvaviaSummaryServices
import com.evdarix.standalone.app.giepresse.ws.OrangeElvaviaServices
import com.evdarix.standalone.app.giepresse.ws.PanoramaServices
import com.evdarix.standalone.app.giepresse.ws.PremiumElvaviaServices
import com.evdarix.standalone.app.giepresse.ws.RegularElvaviaServices
import com.evdarix.standalone.app.giepresse.ws.TokenProvider
import com.talvovel.connectivitylistener.library.ConnectivityListener
import com.talvovel.droid4me.app.ActivityController
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

val baseAppModule = module {
    // This entry and the next each build their own instance, so asking for
    // EpresseConnectivityListener and asking for ConnectivityListener gives two different objects.
    single { EpresseConnectivityListener(androidContext()) }
    single<ConnectivityListener> { EpresseConnectivityListener(androidContext()) }
    single<ActivityController.Redirector> { EpresseRedirector(get(), get()) }
}

val wsModule = module {
    single { RegularElvaviaServices(androidContext(), get(), get(), get()) }
    single { PremiumElvaviaServices(androidContext(), get(), get(), get()) }
    single { OrangeElvaviaServices(androidContext(), get(), get(), get()) }
    // The three clients are fetched by explicit type, because each constructor slot needs a
    // particular service singleton.
    single { ElvaviaServicesWrapper(get<RegularElvaviaServices>(), get<PremiumElvaviaServices>(), get<OrangeElvaviaServices>()) }
    single { ElvaviaSummaryServices(androidContext(), get()) }
    single { PanoramaServices(androidContext(), get()) }

    // Consumers that ask for TokenProvider get this single EneideTokenProvider, not the concrete
    // type.
    single<TokenProvider> { EneideTokenProvider(get()) }

    single { WebViewsConfiguration(androidContext()) }
}

val viewModelsModule = module {
    // The viewModel definitions create a new instance for each ViewModel owner instead of sharing
    // one app-wide.
    viewModel {
        KioskViewModel(get(), get(), get())
    }
    viewModel {
        MyPurchasesViewModel(get())
    }
}

val databaseModule = module {
    single<TokenDatabase> {
        TokenDatabaseImpl(get())
    }
    single<UserDatabase> {
        UserDatabaseImpl(get())
    }
    single {
        // With destructive fallback, a schema version change that has no migration drops and
        // recreates the tables, so stored tokens and users are lost.
        Room.databaseBuilder(androidApplication(), AppDatabase::class.java, "epresse-db.db").fallbackToDestructiveMigration().build()
    }
    single {
        // Both DAO definitions resolve the same AppDatabase singleton, so every DAO shares one
        // database connection.
        val database: AppDatabase = get()
        database.accessTokenDao()
    }
    single {
        val database: AppDatabase = get()
        database.userDao()
    }
}

/**Start all koin modules
 *
 * @param myApplication application instance
 */
fun start(myApplication: Application) {
    // Modules are only registered here. Cross-module get() calls resolve when an object is first
    // requested, so the order of the list does not matter.
    startKoin {
        // declare used Android context
        androidContext(myApplication)
        // declare used logger level
        androidLogger(Level.INFO)
        // declare all modules
        modules(listOf(baseAppModule, wsModule, viewModelsModule, databaseModule))
    }
}
