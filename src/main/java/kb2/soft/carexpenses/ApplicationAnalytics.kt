package kb2.soft.carexpenses

import android.app.Application
import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import kb2.soft.carexpenses.billing.BillingDataSource
import kb2.soft.carexpenses.billing.SkuRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application: holds the analytics tracker shared by all screens, the application context for
 * code without one, and the billing objects of the Pro screen.
 */
class ApplicationAnalytics : Application() {

    private var tracker: Tracker? = null

    /**
     * The billing objects live as long as the process; they are made when first needed.
     */
    val appContainer: AppContainer by lazy { AppContainer(this) }

    /**
     * The app's one tracker, made on first use. Callers read it both as a property and by the
     * getter call, hence the property's own JVM name.
     */
    @get:JvmName("defaultTrackerProperty")
    val defaultTracker: Tracker
        get() = getDefaultTracker()

    @Synchronized
    fun getDefaultTracker(): Tracker {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID)
        }
        return tracker!!
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        context = applicationContext
    }

    class AppContainer(application: Application) {
        private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val billingDataSource = BillingDataSource(application, applicationScope, SkuRepository.INAPP_SKUS)
        val skuRepository = SkuRepository(billingDataSource, applicationScope)
    }

    companion object {
        // No analytics property of the app is known here: an id that names none
        private const val TRACKING_ID = "UA-00000000-0"

        lateinit var application: Application
            private set

        lateinit var context: Context
            private set
    }
}
